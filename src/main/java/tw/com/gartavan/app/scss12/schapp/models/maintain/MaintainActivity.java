/*
 * Builds the repair screen: a top bar with a back chevron and a send button, a request for the
 * repair types, and the form fragment in maintain_container on a first start only. The types
 * arrive later through onSuccess, tagged "getMaintainTypes", and are stored in typeList and the
 * static typeNames. Until that answer comes, the form sees empty lists. The send button looks the
 * form up by its container each time and asks it to validate and submit, and onDamageSubmitted
 * closes the screen afterwards.
 */
package tw.com.gartavan.app.scss12.schapp.models.maintain;

import android.graphics.Color;
import android.os.Bundle;

import app.callback.UploadResultHandler;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import app.maintain.MaintainAddFragment;
import app.net.WebApi;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The repair module (設備報修). It shows the repair form (MaintainAddFragment), the module's only
 * screen, whether the hot keys ("model" = "add") or the apps grid open it. The form reads the
 * repair types from typeList/typeNames (filled from the server here) and is sent by the top bar's
 * "送出", with this screen as its result handler.
 */
public class MaintainActivity extends BaseActivity implements UploadResultHandler {
    /**
     * The simple class name, cut after the last dot, used as the log tag; for example
     * "a.b.MaintainActivity" gives "MaintainActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Repair type names, in the same order as typeList.
     */
    public static String[] typeNames = new String[0];
    /**
     * Repair types: {"no", "name"} each.
     */
    public JSONArray typeList = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_maintain);

        NavigationBarFragment toolbar = NavigationBarFragment.newInstance(this);
        toolbar.addLeftView(toolbar.createImageView(R.drawable.icon_chevron_left, null, null, Color.WHITE, v -> finish()));
        toolbar.setTitle("設備報修");
        // The form is looked up when the button is tapped, not kept in a field, so after
        // recreation the form the system restored is the one submitted.
        toolbar.addRightView(toolbar.createTextView("送出", null, Color.WHITE, v -> ((MaintainAddFragment)
                getSupportFragmentManager().findFragmentById(R.id.maintain_container)).validateAndSubmit()));
        // Sent on every create, recreation included, so the type list is fetched again each time;
        // the answer comes back through onSuccess or onFailure.
        new WebApi(this).getMaintainTypes(SchoolApp.getInstance().getTargetUrlBase(), new JSONObject(),
                SchoolApp.getInstance().getAuthCode());
        getSupportFragmentManager().beginTransaction().replace(R.id.modeltopLayout, toolbar).commit();

        // Only on a first start: after recreation the fragment manager restores the form itself,
        // and adding it again would put a second form in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.maintain_container, new MaintainAddFragment())
                    .commit();
        }
    }

    /**
     * Called by the form once its request has been sent: the form is done, so the screen closes.
     */
    public void onDamageSubmitted() {
        finish();
    }

    @Override
    public void onFailure(JSONObject item, String failFrom) {
        Logger.log(tag, String.format("%s fail, %s", failFrom, item));
    }

    @Override
    public void onSuccess(JSONArray item, String from, JSONObject result) {
        Logger.log(tag, String.format("%s success, %s", from, item));
        if ("getMaintainTypes".equals(from)) {
            typeList = item;
            // typeNames is static, so it keeps the last list across instances of this screen; it
            // is rebuilt at the answer's length, so an empty answer leaves it empty.
            typeNames = new String[item.length()];
            for (int i = 0; i < item.length(); i++) {
                typeNames[i] = item.optJSONObject(i).optString("name");
            }
        }
    }
}
