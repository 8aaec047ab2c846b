package tw.com.gartavan.app.scss12.schapp.models.maintain;

import android.os.Bundle;

import app.callback.UploadResultHandler;
import app.core.Logger;
import app.maintain.MaintainAddFragment;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The repair module (設備報修). Opened with "model" = "add" it shows the repair form
 * (MaintainAddFragment), which reads the repair types from typeList/typeNames and sends the form
 * with this screen as its result handler.
 */
public class MaintainActivity extends BaseActivity implements UploadResultHandler {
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

        if (savedInstanceState == null && "add".equals(getIntent().getStringExtra("model"))) {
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
    }
}
