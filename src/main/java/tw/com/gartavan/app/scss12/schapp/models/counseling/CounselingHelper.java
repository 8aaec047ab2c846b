/*
 * Keeps the counselor's person data in one static field for all counseling screens, and builds the
 * home screen's pieces: count views inflated from item_counseling_count, and a display name that
 * falls back to the session's user.
 */
package tw.com.gartavan.app.scss12.schapp.models.counseling;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.json.JSONObject;

import app.session.SessionManager;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * What the counseling screens share: the counselor's person data (getPeoData) and the views of
 * the case counts (getCslCount).
 */
public class CounselingHelper {
    /** The signed-in counselor's person data, as the last getPeoData reply gave it. */
    public static JSONObject peoData = new JSONObject();

    /** One count of the home screen: its name and its number ({name, count}). */
    public static View createCountView(Context context, JSONObject count) {
        // Inflated without a parent, so the item root's layout params are dropped and the caller
        // sets them when adding the view. A missing count shows as 0 and a missing name as empty.
        View view = LayoutInflater.from(context).inflate(R.layout.item_counseling_count, null);
        ((AlleTextView) view.findViewById(R.id.countNameText)).setText(count.optString("name"));
        ((AlleTextView) view.findViewById(R.id.countText)).setText(String.valueOf(count.optInt("count")));
        return view;
    }

    /** The name of the home screen: the person data's name, else the signed-in user's. */
    public static String getDisplayName(Context context) {
        String name = peoData.optString("name");
        // An empty or missing name in peoData, as before any getPeoData reply, falls back to the
        // session user's name.
        return name.isEmpty() ? SessionManager.getInstance(context).getUserInfo().getName() : name;
    }
}
