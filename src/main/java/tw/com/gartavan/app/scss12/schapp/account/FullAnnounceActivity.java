/*
 * Shows announcements from the JSON array in the "showData" intent extra one at a time, with the
 * confirm button stepping through them and, after the last one, reporting the array to
 * AnnounceManager and closing. Each announcement shown has its id added to a comma-separated list
 * in the default SharedPreferences. The "blocked" extra sets locked, which stops the page from
 * closing and makes the back key exit the whole task only after a second press within two seconds.
 * Variant 11 also gets rounded drawable backgrounds on the layout, scroll area and button.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import data.AnnounceManager;

import java.util.Timer;
import java.util.TimerTask;

import app.core.Logger;

import base.BaseActivity;

import app.util.DateUtil;
import app.util.DrawableBuilder;
import app.util.DisplayUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.variant.AppVariant;

public class FullAnnounceActivity extends BaseActivity {

    /**
     * Set from the "blocked" intent extra in init and read by finishAndReport and onBackPressed.
     */
    private boolean locked = false;//為 true 時不關閉公告頁，返回鍵需連按兩次才離開
    /**
     * Set by the first back press while locked, and cleared by a timer task 2000 ms later, so a
     * second press within that time exits.
     */
    private boolean exit = false;//按返回鍵退出應用程式

    private int nn = 0;//計算公告數量
    private int nKey = 0;//顯示第N則公告
    /**
     * Stays null if showData fails to parse, and init treats that the same as an empty array.
     */
    private JSONArray mAnnObjArr = null;
    private String mIds = "";

    /**
     * Used only to schedule the reset of exit; the task runs on the timer's own thread, not the UI
     * thread.
     */
    private final Timer timer = new Timer();

    private LinearLayout mLayout;
    private ScrollView parent;
    private AlleTextView annTitle;
    private AlleTextView sdate;
    private AlleTextView annContent;
    private AlleTextView btn_ok;

    /**
     * Fills the views from entry nKey, then records its id unless it is already stored; optInt
     * gives "0" when the entry has no id.
     */
    private void setAnn() throws JSONException {
        Logger.log("FullAnnounceActivity", "setAnnView " + nKey);
        JSONObject mInfo = mAnnObjArr.getJSONObject(nKey);
        mIds = String.valueOf(mInfo.optInt("id"));
        annTitle.setText(mInfo.optString("title"));
        annContent.setText(mInfo.optString("content"));
        sdate.setText(DateUtil.formatDate(mInfo.optString("sdate"), false, "7"));
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = p.edit();
        String checkValue = p.getString("AnnounceActivityCheckId", "");
        // 已記錄的公告 id 以逗號分隔，比對完整的 id 而非子字串
        if("".equals(mIds)||("," + checkValue).contains("," + mIds + ",")) return;
        // Keeps the trailing comma so the next lookup works. For example, with "3,7," stored, id 7
        // matches ",3,7," and is skipped, while id 37 does not match and makes "3,7,37,".
        editor.putString("AnnounceActivityCheckId", checkValue + mIds + ",");
        editor.apply();
    }

    /**
     * Reports the whole array, not only the entries viewed; while locked it only shows a toast and
     * stays open.
     */
    public void finishAndReport() {
        if(!locked) {
            AnnounceManager.getInstance(this).report(mAnnObjArr);
            this.finish();
        }
        else {
            Toast.makeText(FullAnnounceActivity.this, "主機目前維護中", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        if(locked){
            if(!exit) {
                exit = true;
                Toast.makeText(getBaseContext(), R.string.close_check, Toast.LENGTH_SHORT).show();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        exit = false;
                    }
                };
                timer.schedule(task, 2000);
            }
            else {
                // finishAffinity also closes the activities below this one in the task, so the app
                // exits rather than returning to the previous screen.
                finish();
                finishAffinity();
            }
        }
        else {
            finishAndReport();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_announce);
        try {
            init();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void init() throws JSONException {
        String showData;
        showData = getIntent().getStringExtra("showData");
        locked = getIntent().getBooleanExtra("blocked",false);

        try {
            // A missing or malformed extra lands in the catch and leaves mAnnObjArr null.
            mAnnObjArr = new JSONArray(showData);
        }catch(Exception e) {e.printStackTrace();}

        if(AppVariant.matchesAnyVariant(11)) {
            mLayout = (LinearLayout) findViewById(R.id.layout);
            parent = (ScrollView) findViewById(R.id.contentLayout);
            DrawableBuilder.getInstance(FullAnnounceActivity.this)
                .solidColorRes(R.color.white)  // 背景色
                .cornerRadii(40,40,0,0)
                .applyTo(mLayout);

            DrawableBuilder.getInstance(FullAnnounceActivity.this)
                    .solidColorRes(R.color.white)  // 背景色
                    .cornerRadiusPx(20).strokeHex(1,"#dcdcdc")
                    .secondaryStrokeHex(1,"#dcdcdc")
                    .cornerRadius(DisplayUtils.pxToDp(getResources().getDimension(tw.com.gartavan.app.scss12.schteaapp.R.dimen.margin_double), this))
                    .applyTo(parent);
        }

        annTitle = (AlleTextView) findViewById(R.id.titleText);
        sdate = (AlleTextView) findViewById(R.id.dateText);
        annContent = (AlleTextView) findViewById(R.id.contentText);
        btn_ok = (AlleTextView) findViewById(R.id.confirmBtn);

        if(AppVariant.matchesAnyVariant(11)) {
            DrawableBuilder.getInstance(FullAnnounceActivity.this)
                    .colorPairHex("#186d8c", "#084d6c")//背景色
                    .cornerRadiusPx(200)
                    .padding(10, 10, 10, 10)
                    .applyTo(btn_ok);
        }

        // A null or empty list closes the page at once, unless locked, in which case the views
        // stay empty.
        if(mAnnObjArr == null){
            finishAndReport();
        }
        else {
            // Counted once here; the button listener uses nn to detect the last entry.
            nn = mAnnObjArr.length();
            if(nn < 1){
                finishAndReport();
            }
            else {
                setAnn();
            }
        }

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nn = 3, clicks at nKey 0 and 1 move to entries 1 and 2, and the third click
                // finishes.
                if(nKey < (nn - 1)){
                    nKey++;
                    try {
                        setAnn();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    finishAndReport();
                }
            }
        });
    }

}
