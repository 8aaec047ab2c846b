/*
 * Displays one record's details, read from the JSON object that SchoolApp.getUserInfo returns.
 * onCreate inflates the layout, then initData creates the adapter and the toolbar and looks up the
 * views before bindData fills the text fields and the attachment list. DetailAdapter reads the
 * outer items list, which bindData fills with at most one attachment. Tapping an attachment starts
 * a FileDownloader download, and onDownloaded opens the saved file. onFailure shows an error
 * dialog that closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.eduhr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;

import app.download.DownloadCallback;
import app.download.FileDownloader;
import app.download.FileUtil;

import app.callback.UploadResultHandler;

import app.util.DateUtil;

import base.BaseActivity;

import model.UserInfo;

import app.session.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class EduHRDetailActivity extends BaseActivity implements UploadResultHandler, DownloadCallback {

    /**
     * Log tag: the part of the class name after its last dot, which is the class name without the
     * package.
     */
    private final String simpleName = this.getClass().getName().substring(
            this.getClass().getName().lastIndexOf(".") + 1);
    private CardView typeCard;
    private AlleTextView typeText, titleText, locText, telText, posText, sdateText, memoText, annTimeText;
    private DetailAdapter adapter;
    /**
     * Attachment rows shown by DetailAdapter, which reads this list directly; bindData adds to it
     * and then calls notifyDataSetChanged so the list redraws.
     */
    private final ArrayList<JSONObject> items = new ArrayList<JSONObject>();
    private RecyclerView recyclerView;
    /**
     * Source record for bindData; it starts empty and is replaced in initData.
     */
    private JSONObject data = new JSONObject();

    /**
     * Lists the attachments in items; each row shows a title and starts a download of its file
     * when tapped.
     */
    class DetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;

        public DetailAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = items.get(position);

            // The adapter has only one view type, so every holder is an AttachmentHolder.
            AttachmentHolder viewHolder = (AttachmentHolder) holder;
            String title = item.optString("title");
            String imgsrc = item.optString("url");
            // The stored path is appended to the base from SchoolApp; for a path "/files/a.pdf"
            // the next branch rebuilds the address from "files/a.pdf" instead.
            String url = SchoolApp.getInstance().getTargetUrlBase().concat(imgsrc);

            // avoid a double slash when the path is already absolute
            if (imgsrc.startsWith("/")) {
                url = SchoolApp.getInstance().getTargetUrlBase().concat(imgsrc.substring(1));
            }

            viewHolder.titleText.setText(title);
            // Final copy so the click listener can capture it.
            final String eurl = url;

            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes this activity, which implements DownloadCallback, along with the full
                    // address and the row title.
                    FileDownloader.downloadFile(EduHRDetailActivity.this, eurl, title);
                }
            });

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View view = inflater.inflate(R.layout.models_eduhr_detail_item, viewGroup, false);
            return new AttachmentHolder(view);
        }

        class AttachmentHolder extends RecyclerView.ViewHolder {

            AlleTextView titleText;
            LinearLayout layout;

            AttachmentHolder(View itemView) {
                super(itemView);

                titleText = (AlleTextView) itemView.findViewById(R.id.titleText);
                layout = (LinearLayout) itemView.findViewById(R.id.layout);
            }

        }

    }

    private UserInfo repository;

    /**
     * Order matters: the adapter must exist before bindViews attaches it to the RecyclerView, and
     * bindViews must run before bindData writes into the text views it looks up.
     */
    private void initData() {
        repository = SessionManager.getInstance(this).getUser();

        adapter = new DetailAdapter(this);


        data = SchoolApp.getInstance().getUserInfo();

        setupToolbar();
        bindViews();
        initListeners();
        bindData();
    }

    private void onBackClick(View view) {
        close();
    }

    /**
     * Copies fields from data into the text views; optString yields an empty string for any
     * missing key, so absent fields show as blank instead of failing.
     */
    private void bindData() {


        String zxTerm = data.optString("zx_term");
        String opn_title = data.optString("opn_title");
        String schname = data.optString("schname");
        String schphone = data.optString("schphone");
        String schextn = data.optString("schextn");
        String con_croom = data.optString("con_croom");
        String con_cpos = data.optString("con_cpos");


        // With phone "P", extension "E", room "R" and position "S" this gives "PextE R S"; an
        // empty extension drops the ext part below, giving "P R S".
        String phone = String.format("%sext%s %s %s", schphone, schextn, con_croom, con_cpos);

        if (schextn.isEmpty()) {
            phone = String.format("%s %s %s", schphone, con_croom, con_cpos);
        }

        String zxLib = data.optString("zx_lib");
        String zxTxt = data.optString("zx_txt");
        String opn_cntent = data.optString("opn_cntent");
        String opn_sdate = data.optString("opn_sdate");
        String opn_edate = data.optString("opn_edate");

        // Both ends are formatted the same way and joined as "start ~ end".
        String s = DateUtil.formatDate(opn_sdate, true, "7");
        String e = DateUtil.formatDate(opn_edate, true, "7");

        String rangeText = String.format("%s ~ %s", s, e);

        String temopnfiles = data.optString("temopnfiles");

        // the attachment's title is the last path segment of its url
        if (!temopnfiles.isEmpty()) {
            // With no slash lastIndexOf returns -1, so the whole value becomes the name; for
            // "docs/plan.pdf" the name is "plan.pdf".
            String name = temopnfiles.substring(temopnfiles.lastIndexOf("/") + 1);

            JSONObject temp = new JSONObject();
            try {
                temp.put("title", name);
                temp.put("url", temopnfiles);
                items.add(temp);
                // Redraws the list now that it holds the attachment row.
                adapter.notifyDataSetChanged();
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

        }

        typeText.setText(zxTerm);
        titleText.setText(opn_title);
        locText.setText(schname);
        telText.setText(phone);
        posText.setText(zxLib);
        sdateText.setText(zxTxt);
        memoText.setText(opn_cntent);
        annTimeText.setText(rangeText);

    }

    private void bindViews() {
        typeCard = findViewById(R.id.typeCard);
        typeText = findViewById(R.id.typeText);
        titleText = findViewById(R.id.titleText);
        locText = findViewById(R.id.locText);
        telText = findViewById(R.id.telText);
        posText = findViewById(R.id.posText);
        sdateText = findViewById(R.id.sdateText);
        memoText = findViewById(R.id.memoText);
        annTimeText = findViewById(R.id.annTimeText);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

    }

    private void initListeners() {
    }

    /**
     * Puts the back-arrow navigation bar in the top container, replacing any bar already there, so
     * repeated calls never stack two bars.
     */
    private void setupToolbar() {
        NavigationBarFragment bar = NavigationBarFragment.newInstance(this);
        bar.addLeftView(bar.createImageView(R.drawable.icon_chevron_left, null, null, -1, this::onBackClick));
        bar.setTitle("教育104");
        FragmentTransaction ft;
        FragmentManager fm = this.getSupportFragmentManager();
        ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, bar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, bar);
            ft.commit();
        }
    }

    public void close() {
        finish();
    }

    @Override
    public void onDownloaded(final JSONObject response, final String path) {
        // Shows a toast and launches a viewer, so the work is posted to the main thread whatever
        // thread delivered the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(EduHRDetailActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                Logger.debug(simpleName, "path = " + path);
                // from Android 10 the path is a content uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FileUtil.openUri(EduHRDetailActivity.this, uri);
                } else {
                    try {
                        // Before Android 10 the path is a file path; if FileUtil.getFile throws
                        // IOException the error is printed and nothing opens.
                        File file = FileUtil.getFile(path);
                        FileUtil.openFile(EduHRDetailActivity.this, file);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                }
            }
        });
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            // Falls back to the unknown-error string when the response has no message.
            String msg = response.has("message") ?
                    response.getString("message") : getString(R.string.unkoown_error);

            // Keeps the text after the first colon, so "E01:Timeout" becomes "Timeout"; with no
            // colon indexOf gives -1 and the whole message stays.
            String message = msg.substring(msg.indexOf(":") + 1);

            // The dialog can't be cancelled, so its confirm button, which closes this screen, is
            // the only way out.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            close();
                        }
                    })
                    .show();
        } catch (Exception ex) {
            // A null response, or a failure while building the dialog, is caught here and only
            // printed.
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_eduhr_detail);
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-press event closes the screen and is consumed; repeats from a held
        // key go to the default handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            this.close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(final JSONArray response, String apiName, JSONObject extraParams) {
        Logger.debug(simpleName, "ApiName = " + apiName + " para = " + response);
        Logger.debug(simpleName, "ApiName = " + apiName + " extra = " + extraParams);
        // No API name is handled here, so responses are only logged.
        switch (apiName) {
            default:

                break;
        }
    }


}
