/*
 * Lists SR book categories with a book count for each, fetched in one "getBookSr" request when the
 * activity starts. init binds the views and a title bar whose button opens the SR intro, then
 * fetchBookSr asks LibraryApi for the data. onSuccess inflates one row per returned item into
 * gradeLayout and fills the overall totals from the reply's extra object; tapping a row opens
 * LibSrListActivity with that item's JSON. Request failures are shown in an alert by onFailure.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;

import app.callback.UploadResultHandler;

import config.AppConfig;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import app.session.SessionManager;

import model.UserInfo;

import app.net.LibraryApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Implements ApiCallback4 so LibraryApi can report the "getBookSr" request back through onSuccess
 * or onFailure.
 */
public class LibSrActivity extends BaseActivity implements ApiCallback4, UploadResultHandler{
    private SchoolApp session;
    private UserInfo schoolData;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private ScrollView scrollView;
    private AlleTextView tvTotal, tvSr;
    private LinearLayout gradeLayout;
    /**
     * Simple class name after the last '.', here "LibSrActivity", used as the Logger tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    //init
    private void init(){
        session = SchoolApp.getInstance();
        schoolData = SessionManager.getInstance(this).getUserInfo();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        bindViews();
        showTopFragment();
        fetchBookSr();
    }

    private void bindViews(){
        scrollView = findViewById(R.id.scrollView);
        tvTotal = findViewById(R.id.tv_total);
        tvSr = findViewById(R.id.tv_sr);
        gradeLayout = findViewById(R.id.linear_grade);
    }
    private void showTopFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();

            // Adds the title bar the first time and replaces an existing one, so repeated calls do
            // not stack bars.
            if (fm.findFragmentById(R.id.modeltopLayout) == null) {
                // The title bar's right button, "說明", triggers onTopBarAction, which opens the SR
                // intro.
                fragmentTransaction.add(R.id.modeltopLayout, FragmentFactory.newTopBarWithButton("SR書目", 0, "說明"));
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, FragmentFactory.newTopBarWithButton("SR書目", 0, "說明"));
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void showAlert(String title, String message){
        AlertDialog.Builder alert   = new AlertDialog.Builder(this);
        alert.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    @Override
    public void onTopBarAction() {
        AppConfig.showSrIntro(this);
    }
    //查詢書籍陣列
    protected void fetchBookSr(){
        JSONObject input = new JSONObject();
        try {
            // The body has only the service path and the "book_sr" method; no school number or
            // user id is added here.
            input.put("path", "web-national_lib/service/oauth_data/book_sr/select");
            input.put("method", "book_sr");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LibraryApi api = new LibraryApi(this);
        // "getBookSr" is returned as the method argument of the callbacks and selects the branch
        // in onSuccess.
        api.loadAppPath("getBookSr", session.getTargetUrlBase(), input, session.getAuthCode());
    }

    @Override
    public void onTopBarSecondaryAction() {

    }

    @Override
    public void onFailure(JSONObject exception, String method) {
        try {
            progressDialog.dismiss();
            String msg;
            if (exception.has("message")){
                msg = exception.getString("message");
            }
            else{
                msg = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon, e.g. "Error:timeout" shows "timeout"; with no
            // colon the whole message is shown.
            String err_msg = msg.substring(msg.indexOf(":") + 1);
            showAlert(getString(R.string.error), err_msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_sr);
        SchoolApp.getInstance().addActivity(this);
        init();
    }

    @Override
    public void onSuccess(JSONArray ary, String method, JSONObject extra) {
        Logger.log(tag, "ApiName = " + method + ", para = " + ary + ", extra = " + extra);
        switch (method) {
            case "getBookSr":
                // Rows are appended to gradeLayout in the order of the reply array.
                for (int i = 0; i < ary.length(); i++) {
                    // Each item has its own try, so one bad item is only printed and skipped while
                    // the remaining rows are still built.
                    try {
                        JSONObject item = ary.optJSONObject(i);
                        String book_sr = item.optString("book_sr");
                        int count = item.optInt("count");
                        View view = inflater.inflate(R.layout.item_lib_sr, null);
                        LinearLayout layout = view.findViewById(R.id.layout);
                        AlleTextView tvFit = view.findViewById(R.id.tv_fit);
                        AlleTextView tvCount = view.findViewById(R.id.tv_count);

                        // book_sr must be an integer string that indexes AppConfig.srNames; a
                        // non-numeric or out-of-range value throws and that row is skipped.
                        tvFit.setText(AppConfig.srNames[Integer.parseInt(book_sr)]);
                        tvCount.setText(String.valueOf(count));
                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(LibSrActivity.this, LibSrListActivity.class);
                                // The whole item is handed over as a JSON string under "obj" for
                                // LibSrListActivity to read.
                                intent.putExtra("obj", item.toString());
                                startActivity(intent);
                            }
                        });
                        gradeLayout.addView(view);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Totals come from the extra object, not from summing rows; a missing key shows 0
                // through optInt.
                tvTotal.setText(String.valueOf(extra.optInt("book_total")));
                tvSr.setText(String.valueOf(extra.optInt("sr_total")));
                break;
        }
    }
}
