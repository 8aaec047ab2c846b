/*
 * Builds one request payload with degree "total", the student id, and parallel arrays of school
 * years and semesters taken from ProgramCache. Each reward or punishment row carries this same
 * payload, and only its "type" differs. The honours row carries just the student id.
 */
package tw.com.gartavan.app.scss12.schapp.models.rew_pun;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.session.SessionManager;
import base.ModuleRowsActivity;
import data.ProgramCache;
import model.SemesterItem;
import model.UserInfo;
import tw.com.gartavan.app.scss12.schapp.models.srvhro.SrvhroPersonalActivity;

/**
 * The rewards and punishments of one student (extra stdid, else the role's child, as the apps
 * grid's 獎懲紀錄 opens it): a row a kind, each opening its records over the kept semesters up
 * to the current one, and the student's honours.
 */
public class RewPunMainActivity extends ModuleRowsActivity {
    /**
     * Pairs of type code and row title. The code is sent to RewPunDetailActivity as "type", and
     * the rows follow this array's order.
     */
    private static final String[][] TYPES = {{"sgt", "嘉獎"}, {"mgt", "小功"}, {"lgt", "大功"},
            {"sbt", "警告"}, {"mbt", "小過"}, {"lbt", "大過"}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showRows("獎懲紀錄");
        UserInfo user = SessionManager.getInstance(this).getUserInfo();
        // Opened without a stdid (the apps grid), the student is the one the role stands for.
        String stdId = getIntent().hasExtra("stdid") ? String.valueOf(getIntent().getIntExtra("stdid", 0))
                : user.getChildId();
        // seyear and sesem are parallel: two semesters (A, 1) and (B, 2) give seyear [A, B] and
        // sesem [1, 2], read by index together.
        JSONArray seyears = new JSONArray();
        JSONArray sesems = new JSONArray();
        for (SemesterItem semester : ProgramCache.getInstance(this).getSemesters("6", user.getSeYear(), user.getSeSem())) {
            seyears.put(semester.getSeYear());
            sesems.put(semester.getSeSem());
        }
        try {
            // The payload is turned into a string once, so every kind row carries identical data.
            String data = new JSONObject().put("degree", "total").put("seyear", seyears).put("sesem", sesems)
                    .put("stdid", stdId).toString();
            for (String[] type : TYPES) {
                addRow(type[1], new Intent(this, RewPunDetailActivity.class).putExtra("type", type[0]).putExtra("data", data));
            }
        } catch (JSONException e) {
            // If building the payload fails, no kind rows are added, but the honours row below
            // still is.
            e.printStackTrace();
        }
        addRow("榮譽榜", new Intent(this, SrvhroPersonalActivity.class).putExtra("stdid", stdId));
    }
}
