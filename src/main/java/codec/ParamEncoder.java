/*
 * URL_SAFE uses - and _ in place of + and /, and NO_WRAP drops line breaks; the = padding stays,
 * since NO_PADDING is not given. This is encoding, not encryption.
 */
package codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes request parameters (a JSON text) for the "operator" query parameter of the module web
 * services: URL-safe Base64 of the UTF-8 text on one line, so it can sit in a query string as the
 * app's other Base64 query parameters do.
 */
public class ParamEncoder {

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
