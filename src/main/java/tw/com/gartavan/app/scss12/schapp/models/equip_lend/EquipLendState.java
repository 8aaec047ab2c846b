/*
 * Static holders shared across the lending screens, with no loading logic of their own. They keep
 * whatever was last assigned for the life of the process and start empty, with equipRole "0".
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * What the equipment-lending main screen loaded, kept for its lists and the screens it opens: the
 * user's role and permission, the managed units, the equipment catalogue (libs) and the storage
 * units, each map keyed by uuid (unitMap by the unit itself).
 */
public class EquipLendState {
    public static String equipRole = "0";
    public static String progAuth = "";
    public static JSONArray units = new JSONArray();
    /**
     * Unlike libMap and storageUnitMap, this map holds strings as values, not JSON objects.
     */
    public static HashMap<String, String> unitMap = new HashMap<>();
    public static JSONArray libs = new JSONArray();
    public static HashMap<String, JSONObject> libMap = new HashMap<>();
    public static HashMap<String, JSONObject> storageUnitMap = new HashMap<>();
}
