/*
 * Records kiosk sign-ins by appending one-row arrays to a JSON-backed store named
 * "SignRecordRepository". The shared instance comes from getInstance, and addSignRecord builds
 * each row from a student number and a 14-digit time.
 */
package data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The late sign-ins taken at the school's kiosk (補刷卡): one row per sign-in with the student's
 * number ("stdno") and the time it was taken as 14 digits ("sign_time"). The rows are kept on the
 * device so they survive a restart.
 */
public class SignRecordRepository extends JsonListStore {
    private static SignRecordRepository instance;

    private SignRecordRepository(Context context) {
        super(context, "SignRecordRepository");
    }

    /**
     * The first caller's Context builds the only instance, and later calls ignore their own
     * Context.
     */
    public static synchronized SignRecordRepository getInstance(Context context) {
        if (instance == null) {
            instance = new SignRecordRepository(context);
        }
        return instance;
    }

    /** Keeps one sign-in of the student with this number at this time (yyyyMMddHHmmss). */
    public void addSignRecord(String stdNo, String signTime) {
        JSONObject row = new JSONObject();
        try {
            row.put("stdno", stdNo);
            row.put("sign_time", signTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The row is wrapped in a one-element array, the form that addRows takes.
        addRows(new JSONArray().put(row));
    }
}
