/*
 * Hashes strings to lowercase hex MD5 and tests text against regular expressions, where the whole
 * text must match, not just part of it.
 */
package app.util;

import android.widget.EditText;

import java.security.MessageDigest;
import java.util.regex.Pattern;

public class ValidationUtils {
    public static String md5(String s) {
        // md5 stays null when any exception is thrown, including for a null s or an unsupported
        // GBK charset.
        String md5 = null;
        try {
            // 获取MD5算法
            MessageDigest md = MessageDigest.getInstance("MD5");

            // 计算字符串的摘要
            byte[] digest = md.digest(s.getBytes("GBK"));

            // 将摘要转换为十六进制字符串
            StringBuffer sb = new StringBuffer();
            // Each byte is masked to 0..255 and padded to two hex digits, so the result is 32
            // characters; for example, byte 0x0A becomes "0a".
            for (byte b : digest) {
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    sb.append("0");
                }
                sb.append(hex);

                md5 = sb.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return md5;
    }

    /**
     * Reads the EditText's current text at the time of the call.
     */
    public static boolean notMatches(String reg, EditText et) {
        String s = et.getText().toString();

        return !matches(reg, s);
    }

    public static boolean matches(String reg, String s) {
        // Pattern.matches compiles reg on every call and needs all of s to match; an invalid reg
        // throws PatternSyntaxException.
        if (Pattern.matches(reg, s)) {
            return true;
        }

        return false;
    }
}
