/*
 * Shows a list of groups (each with a name and its sendto names) and lets the user filter it by
 * name, add a group, open one for editing, or delete one. setup wires the recycler, top bar and
 * add button, then loadGroups asks the server for the list. onSuccess stores the reply in
 * groupArray, and filterGroups copies the matching entries into filteredGroups, which the adapter
 * reads for its row count and contents. The search dialog only changes keyword and re-filters
 * groupArray. A delete, or a return from the editor with RESULT_OK, starts a new load, and the
 * current keyword is applied to that reply too.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import base.BaseActivity;
import app.callback.UploadResultHandler;
import app.core.ProgressCallback;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import model.UserInfo;
import app.net.AnnpushApi;
import app.session.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class AppChannelGroupListActivity extends BaseActivity implements UploadResultHandler, ProgressCallback {
    /**
     * Keeps only the text after the last dot of the class name, so
     * "a.b.AppChannelGroupListActivity" becomes "AppChannelGroupListActivity"; used as the log
     * tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private UserInfo presenter;
    private GroupAdapter adapter;
    private RecyclerView recyclerView;
    private CardView addCard;
    /**
     * Holds the last full list from the server. It is null until the first getGroup reply, and is
     * kept so a search can re-filter without sending another request.
     */
    private JSONArray groupArray;
    /**
     * Holds the rows the adapter shows. filterGroups replaces this list rather than changing it in
     * place.
     */
    private ArrayList<JSONObject> filteredGroups = new ArrayList<>();
    /**
     * An empty keyword means every group matches. The value survives reloads, so a fresh list is
     * filtered by the last search.
     */
    private String keyword = "";

    /**
     * The order matters: the adapter must exist before initRecycler attaches it, and initRecycler
     * looks up addCard, which initAddButton then uses.
     */
    private void setup(){
        presenter = SessionManager.getInstance(this).getUserInfo();
        adapter = new GroupAdapter(this);
        initRecycler();
        initTopBar();
        initAddButton();
        loadGroups();
    }

    private void onBackClick(View view){
        goBack();
    }

    private void onSearchClick(View view){
        showSearchDialog();
    }

    private void initRecycler(){
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        addCard = findViewById(R.id.addBtn);
    }

    /**
     * Builds a new filteredGroups from jsonArray and then refreshes the adapter. A non-object
     * entry makes getJSONObject throw, which stops the loop and leaves a partly filled list
     * without a refresh.
     */
    private void filterGroups(JSONArray jsonArray) throws JSONException {
        filteredGroups = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject group = jsonArray.getJSONObject(i);
            String groupName = group.optString("group_name");
            // This is a case-sensitive substring test. With keyword "A", "Class A" matches and
            // "class a" does not. A missing group_name becomes "" and only matches an empty
            // keyword.
            boolean matches = keyword.isEmpty() || groupName.contains(keyword);
            if (matches) {
                filteredGroups.add(group);
            }
        }
        // The adapter reads filteredGroups directly, so this full refresh is what makes the new
        // list visible.
        adapter.notifyDataSetChanged();
    }

    private void initAddButton(){
        addCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(AppChannelGroupListActivity.this, AppChannelGroupEditActivity.class);
                // Adding and editing both use request code 1, and onActivityResult does not check
                // it.
                startActivityForResult(it, 1);
            }
        });
    }

    private void initTopBar() {
        NavigationBarFragment barView = NavigationBarFragment.newInstance(this);
        View.OnClickListener onBackBtnClickListener = v -> this.onBackClick(v);
        View.OnClickListener onSearchClickListener = v -> this.onSearchClick(v);

        // Only the search icon gets this size. The back icon passes null for both dimensions.
        float dim = getResources().getDimension(R.dimen.pic_size);
        Integer imageTint = Color.WHITE;
        ImageView backBarIcon = barView.createImageView(R.drawable.icon_chevron_left,
                null, null, imageTint, onBackBtnClickListener);
        ImageView searchIcon = barView.createImageView(R.drawable.icon_search1,
                dim, dim, imageTint, onSearchClickListener);

        barView.setTitle("常用群組");
        barView.addLeftView(backBarIcon);
        barView.addRightView(searchIcon);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment findFragment = manager.findFragmentById(R.id.modeltopLayout);
        // Uses add on the first creation and replace when the container already holds a fragment,
        // so only one bar ends up in modeltopLayout.
        if (findFragment == null) {
            transaction.add(R.id.modeltopLayout, barView);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, barView);
            transaction.commit();
        }
    }

    private void showSearchDialog(){
        View item = LayoutInflater.from(this).inflate(R.layout.dialog_survey_group_search, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(item);

        EditText keywordEdit = item.findViewById(R.id.keywordEdit);
        CardView searchBtn = item.findViewById(R.id.searchBtn);
        CardView cancelBtn = item.findViewById(R.id.cancelBtn);

        // Pre-fills the last keyword so the user can refine it.
        keywordEdit.setText(keyword);

        AlertDialog dialog = builder.create();
        // Makes the window background transparent, so only the inflated layout's own drawing shows
        // behind its content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores the tap when SchoolApp reports it as a rapid click. This also covers the
                // Done key, which goes through performClick.
                if (SchoolApp.getInstance().isRapidClick()) {
                    return;
                }

                try {
                    // Filters the list already in memory with no new request. If groupArray has
                    // not arrived yet, only the keyword is kept and applied when the list arrives.
                    keyword = keywordEdit.getText().toString();
                    if (groupArray != null) {
                        filterGroups(groupArray);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key reuses the search button's handler. Returning false lets the editor
                // keep its default action handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchBtn.performClick();
                }
                return false;
            }
        });

        dialog.show();
    }

    public void goBack(){
        finish();
    }

    @Override
    public void onProgress(int progress){
    }

    @Override
    public void onFailure(JSONObject errorResponse, String apiName) {
        try {
            String errormsg = "";
            if(errorResponse.has("message")){
                errormsg = errorResponse.getString("message");
            }else{
                errormsg = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon: "E01:Not found" becomes "Not found". With no
            // colon, indexOf gives -1, so the whole message is kept.
            String msg = errormsg.substring(errormsg.indexOf(":")+1);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog alertDialog = builder
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the group's uuid to the server. The list is not changed here; it is reloaded when the
     * deleteGroup success arrives in onSuccess.
     */
    public void deleteGroup(String id){
        try {
            JSONObject para = new JSONObject();
            para.put("uuid", id);
            new AnnpushApi(this).deleteGroup(SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the editor finished with RESULT_OK. A cancel keeps the list as it is.
        if(resultCode == BaseActivity.RESULT_OK){
            loadGroups();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the SchoolApp instance before the layout is set.
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_survey_group_list);
        setup();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event finishes the screen. Repeats from a held key go to the default
        // handling.
        if((keyCode == KeyEvent.KEYCODE_BACK)&&event.getRepeatCount()==0){
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends an empty parameter object. onSuccess handles the reply under the name getGroup.
     */
    public void loadGroups(){
        try{
            JSONObject para = new JSONObject();
            new AnnpushApi(this).loadGroup(SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAuthCode());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        Logger.log(tag, "ApiName = "+apiName+" para = "+result);
        // getGroup replaces groupArray and re-filters with the current keyword. deleteGroup
        // triggers a reload. Any other apiName is ignored.
        switch (apiName){
            case "getGroup":
                groupArray = result;
                filterGroups(result);
                break;
            case "deleteGroup":
                loadGroups();
                break;
        }
    }

    /**
     * Has no list of its own: its count, rows and click handlers all index into the outer
     * filteredGroups.
     */
    class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {
        private final LayoutInflater inflater;

        public GroupAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return filteredGroups.size();
        }

        @Override
        public void onBindViewHolder(GroupViewHolder holder, int position) {
            JSONObject item = filteredGroups.get(position);

            String groupName = item.optString("group_name");
            JSONArray sendtoName = item.optJSONArray("sendto_name");
            String inlineName = "";
            // Joins the names with "、", so ["A","B","C"] becomes "A、B、C". A name that cannot be
            // read is skipped and the others are still joined.
            for(int i = 0; i < sendtoName.length(); i++){
                try {
                    String name = sendtoName.getString(i);
                    if(inlineName.equals("")){
                        inlineName = name;
                    }else{
                        inlineName = String.format("%s、%s", inlineName, name);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            holder.titleText.setText(groupName);
            holder.groupText.setText(inlineName);
        }
        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_survey_group_list_item, parent, false);
            return new GroupViewHolder(view);
        }

        class GroupViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView titleText;
            AlleTextView groupText;
            ImageView delBtn;

            GroupViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                titleText = itemView.findViewById(R.id.titleText);
                groupText = itemView.findViewById(R.id.groupText);
                delBtn = itemView.findViewById(R.id.delBtn);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A negative position means the row is being changed or removed, so the
                        // tap is ignored.
                        int itemIndex = GroupViewHolder.this.getAdapterPosition();
                        if(itemIndex < 0){
                            return;
                        }

                        JSONObject model = filteredGroups.get(GroupViewHolder.this.getAdapterPosition());
                        // Hands the selected group to the SchoolApp instance before the editor is
                        // started with isedit set to true.
                        SchoolApp.getInstance().setUserInfo(model);

                        Intent it = new Intent(AppChannelGroupListActivity.this, AppChannelGroupEditActivity.class);
                        it.putExtra("isedit", true);
                        startActivityForResult(it, 1);
                    }
                });

                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int itemIndex = GroupViewHolder.this.getAdapterPosition();
                        if(itemIndex < 0){
                            return;
                        }

                        JSONObject model = filteredGroups.get(GroupViewHolder.this.getAdapterPosition());
                        String msg = String.format("是否刪除?", model.optString(""));
                        AlertDialog.Builder builder = new AlertDialog.Builder(AppChannelGroupListActivity.this);
                        AlertDialog alertDialog = builder
                                .setTitle(R.string.notice)
                                .setMessage(msg)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deletes by the uuid of the row captured when the dialog
                                        // opened, even if the list changed while the dialog was
                                        // open.
                                        deleteGroup(model.optString("uuid"));
                                    }
                                })
                                .setNeutralButton(R.string.cancel, null)
                                .show();
                    }
                });
            }
        }
    }
}
