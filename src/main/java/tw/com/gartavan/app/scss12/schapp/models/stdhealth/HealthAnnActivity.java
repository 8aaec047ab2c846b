/*
 * Shows health announcements. On create it adds the top bar fragment, shows a loading dialog and
 * asks ProgramApi for links under a fixed keyword. The reply arrives in onSuccess as "getLink"; it
 * dismisses the dialog and fills a vertical list where each row shows its 1-based position and the
 * entry's path text. A failed request dismisses the dialog and shows the server message in a
 * dialog that cannot be cancelled. The top bar's action buttons do nothing here; back finishes.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;
import app.callback.UploadResultHandler;
import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;
import app.session.SessionManager;
import app.util.HealthUtils;
import model.UserInfo;
import app.net.ProgramApi;
import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class HealthAnnActivity extends BaseActivity implements ApiCallback4, UploadResultHandler {
    /**
     * Keeps the simple class name after the last dot, "HealthAnnActivity", for log lines.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp sessionManager;
    private UserInfo userInfo;

    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;


    private void findViews() {
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * findViews runs before fetchAnnouncements because the reply sets an adapter on recyclerView.
     */
    private void setUp() {
        sessionManager = SchoolApp.getInstance();
        userInfo = SessionManager.getInstance(this).getUserInfo();

        progressDialog = new ProgressDialog(this);

        findViews();

        loadHeader();

        fetchAnnouncements();
    }

    private void loadHeader() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // A top bar restored after recreation is replaced rather than added twice; both
            // branches pass the title and 4.
            Fragment oldFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
            String title = HealthUtils.getInstance().getTitle(this,false);

            if (oldFragment == null) {
                fragmentTransaction.add(R.id.modeltopLayout, FragmentFactory.newInstance(title, 4));
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, FragmentFactory.newInstance(title, 4));
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDialog(String title, String message) {
        // Not cancelable, so only the confirm button closes it.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    private void fetchAnnouncements() {
        // Shown before the request and dismissed by either onSuccess or onFailure.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        JSONObject dataToSend = new JSONObject();
        try {
            dataToSend.put("keyword","health_ntpc_announce");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ProgramApi programApi = new ProgramApi(this);
        // Sent to getAllTargetUrl, unlike the getTargetUrlBase used by the requests in
        // HealthActivity.
        programApi.loadLink(sessionManager.getAllTargetUrl(), dataToSend, sessionManager.getAuthCode());
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    @Override
    public void onTopBarAction() {

    }

    @Override
    public void onTopBarSecondaryAction() {

    }

    @Override
    public void onFailure(JSONObject jsonObject, String api) {
        try {
            progressDialog.dismiss();

            String message;
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            }else {
                message = getString(R.string.unkoown_error);
            }

            // Drops everything up to the first colon: "E02:No data" becomes "No data". A message
            // with no colon stays whole, because indexOf returns -1.
            message = message.substring(message.indexOf(":") + 1);
            showDialog(getString(R.string.error), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_ann);
        SchoolApp.getInstance().addActivity(this);

        setUp();
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        Logger.log(tag,"ApiName = " + apiName + " para = " + para);
        // Dismissed before the switch, so a reply under any api name closes the loading dialog.
        progressDialog.dismiss();
        switch (apiName) {
            case "getLink":
                List<JSONObject> parsed = new ArrayList<>();
                // Entries keep the reply's order, which sets the row numbers shown.
                for (int i = 0; i < para.length(); i++) {
                    JSONObject data = para.optJSONObject(i);
                    parsed.add(data);
                }

                // Each reply builds a new adapter and layout manager, replacing whatever the list
                // showed before.
                AnnAdapter annAdapter = new AnnAdapter(this, parsed);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setAdapter(annAdapter);

                break;
        }
    }

    public class AnnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public AnnAdapter(Context context, List<JSONObject> list) {
            inflater = LayoutInflater.from(context);
            items = list;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AnnViewHolder myViewHolder = (AnnViewHolder) holder;

            // The badge shape and colour are applied on each bind, to whichever index view the
            // reused holder carries.
            DrawableBuilder.getInstance(HealthAnnActivity.this)
                    .shape(1)
                    .solidColorHex("#18afbc")
                    .applyTo(myViewHolder.indexText);

            try {
                JSONObject data = items.get(position);
                String path = data.optString("path");

                // position + 1 makes the first row read "1".
                myViewHolder.indexText.setText(String.valueOf(position + 1));
                myViewHolder.contentText.setText(path);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_health_ann, parent, false);
            return new AnnViewHolder(view);
        }

        class AnnViewHolder extends RecyclerView.ViewHolder {
            AlleTextView indexText, contentText;

            AnnViewHolder(View v) {
                super(v);

                indexText = v.findViewById(R.id.tv_index);
                contentText = v.findViewById(R.id.tv_content);
            }
        }
    }
}
