/*
 * Reads a gzip-compressed file fully into memory, inflates it, and parses it as a JSON array after
 * renaming a fixed set of uppercase keys to lowercase. openFile rejects a missing, directory or
 * unreadable file with its own exception, readFileBytes reads it, gunzip inflates the bytes, and
 * loadJsonArray chains these steps and reports any failure as null.
 */
package fileutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import ioutil.IoUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class FileUtils {

    // Lookahead limiting a match to the inside of an object key (a string followed by a colon).
    private static final String IN_KEY = "(?=[^\"\\\\]*\"\\s*:)";

    /**
     * The checks run in this order, so a missing path gets FileNotFoundException, and a directory
     * gets IOException before readability is tested.
     */
    public static FileInputStream openFile(File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException("File '" + file + "' does not exist");
        }
        if (file.isDirectory()) {
            throw new IOException("File '" + file + "' exists but is a directory");
        }
        if (!file.canRead()) {
            throw new IOException("File '" + file + "' cannot be read");
        }
        return new FileInputStream(file);
    }

    public static byte[] readFileBytes(File file) throws IOException {
        FileInputStream in = null;
        try {
            in = openFile(file);
            return IoUtils.readFully(in, file.length());
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    public static JSONArray loadJsonArray(String fileName) {
        byte[] bytes = null;
        JSONArray jsonObject = null;
        String jsonStr = null;
        try {
            bytes = readGzipFile(new File(fileName));
            // Decodes with the platform default charset.
            jsonStr = new String(bytes);
            // BOXID must be converted before the generic ID replacement
            jsonStr = jsonStr.replaceAll("BOXID" + IN_KEY,"boxid")
                    .replaceAll("ID" + IN_KEY, "id")
                    .replaceAll("CHK_DATE" + IN_KEY, "chk_date")
                    .replaceAll("NO_BOOK" + IN_KEY, "no_book")
                    .replaceAll("CHK_NO" + IN_KEY, "chk_no")
                    .replaceAll("CHK_STATUS" + IN_KEY, "chk_status")
                    .replaceAll("BK_NAME" + IN_KEY,"bk_name")
                    .replaceAll("BK_GRP" + IN_KEY,"bk_grp")
                    .replaceAll("BK_SPE" + IN_KEY,"bk_spe")
                    .replaceAll("BK_PLACE" + IN_KEY,"bk_place")
                    .replaceAll("BK_STATUS" + IN_KEY,"bk_status")
                    .replaceAll("BK_INDEX" + IN_KEY,"bk_index")
                    .replaceAll("CHK_RESULT" + IN_KEY,"chk_result")
                    .replaceAll("CHK_USER" + IN_KEY,"chk_user")
                    .replaceAll("SHELF" + IN_KEY,"shelf");
            jsonObject = new JSONArray(jsonStr);

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        // Null when reading or parsing fails; input that is not gzip inflates to an empty array,
        // the empty string fails to parse, and null comes back.
        return jsonObject;
    }

    public static byte[] gunzip(byte[] buffer) {
        GZIPInputStream gzip = null;
        ByteArrayOutputStream out = null;
        ByteArrayInputStream bys = null;
        try {
            out = new ByteArrayOutputStream();
            bys = new ByteArrayInputStream(buffer);
            gzip = new GZIPInputStream(bys);
            byte[] buf = new byte[256];
            int n;
            while ((n = gzip.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
            out.flush();
        } catch (IOException e) {
            // Corrupt or non-gzip input is only printed, so the method returns what was inflated
            // before the error, possibly nothing.
            e.printStackTrace();
        }finally{
            IoUtils.closeQuietly(gzip);
            IoUtils.closeOutputQuietly(out);
            IoUtils.closeQuietly(bys);
        }

        return out.toByteArray();
    }

    public static byte[] readGzipFile(File file) throws IOException {
        return gunzip(readFileBytes(file));
    }
}
