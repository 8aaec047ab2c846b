package tw.com.gartavan.app.scss12.schapp.models.edu_pmp;

import org.json.JSONArray;

/**
 * The case types of the project management module, as the last getPerson reply listed them
 * ("types"); the module's screens read them here.
 */
public class TypeRegistry {
    /**
     * A single static array shared by the module's screens, empty until something fills or
     * replaces it.
     */
    public static JSONArray types = new JSONArray();
}
