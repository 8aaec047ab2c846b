/*
 * Shows a filterable list of scholarships for a chosen semester and student identity. Once the
 * view exists it asks for the semester and identity option lists. The semester reply picks the
 * first semester and starts the scholarship request, whose rows are sorted and shown in a
 * RecyclerView. Every request passes this fragment as the AuthApi callback, and onSuccess sends
 * each reply to handleApiResult, which branches on the returnCode it gets. The filter buttons open
 * single-choice dialogs that update selectedSemester or selectedIdentity and request the list
 * again; one shared DrawableBuilder draws every rounded shape.
 */
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import app.core.Logger;
import app.core.SchoolApp;
import app.util.DisplayUtils;
import app.util.DrawableBuilder;
import app.callback.ApiCallback;
import app.net.AuthApi;
import app.session.SessionManager;
import model.UserInfo;
import codec.ParamEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Implements ApiCallback so that each AuthApi built with this fragment reports back through
 * onSuccess or onFail.
 */
public class ScholarshipListFragment extends Fragment implements ApiCallback {
    private final String logTag = "ScholarshipListFragment";
    /**
     * Supplies the base URL and auth code that every request uses.
     */
    private SchoolApp session = SchoolApp.getInstance();
    /**
     * Set in onAttach and used for dialogs, the adapter and the tag views built in code.
     */
    private Context context;
    private UserInfo userInfo;

    private LinearLayout scholarshipListLayout, searchLayout, schoolSearchLayout, semesterBtn, identityBtn;
    private RecyclerView scholarshipRecycler;
    private AlleTextView semesterText, identityText;
    private TextView noDataText;
    private ProgressDialog progressDialog;
    /**
     * The adapter reads this list directly by position, so whatever it holds is exactly what the
     * RecyclerView shows.
     */
    private ArrayList<JSONObject> scholarshipList = new ArrayList<>();

    /**
     * semesterList and semesterNames are filled in the same loop, so dialog index i refers to
     * semesterList entry i.
     */
    private ArrayList<JSONObject> semesterList = new ArrayList<>();
    private ArrayList<String> semesterNames = new ArrayList<>();
    /**
     * Holds the "k" value of the chosen semester, which is sent as seyearsem.
     */
    private String selectedSemester = "";

    private ArrayList<JSONObject> identityList = new ArrayList<>();
    /**
     * Has one extra leading entry, "全部身分", so an index into this list is one ahead of the matching
     * identityList index.
     */
    private ArrayList<String> identityNames = new ArrayList<>();
    /**
     * An empty value means no identity filter; it is sent as stdreg.
     */
    private String selectedIdentity = "";
    private ScholarshipAdapter adapter;

    /**
     * Shared by every drawing call, which is why each use starts with clear() so settings from the
     * previous shape do not carry over.
     */
    private DrawableBuilder shapeBuilder;
    private float margin, marginHalf, marginQuarter, marginDouble;

    public ScholarshipListFragment() {
        // Required empty public constructor
    }

    public static ScholarshipListFragment newInstance() {
        return new ScholarshipListFragment();
    }

    /**
     * Reads the enclosing fragment's scholarshipList and shapeBuilder instead of keeping its own
     * data.
     */
    class ScholarshipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;
        private final LayoutInflater inflater;

        public ScholarshipAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.activity_awardmgt_main_scholarshiplist_items, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates this ViewHolder type.
            ViewHolder viewHolder = (ViewHolder) holder;
            styleTitle(viewHolder);

            JSONObject item = scholarshipList.get(position);
            try {
                String emplidNumber = item.optString("apply");
                String emplidDisplayText = item.optString("apply_display");
                String title = item.optString("name");
                String date1 = item.optString("date1");
                String date2 = item.optString("date2");
                String dateDisplayText = item.optString("date_display");
                String identityLimit = item.optString("sel_stdreg_display", "");
                // Without the empty-string check, splitting "" would give one empty element and so
                // one empty tag; "A, B" gives "A" and " B", which addTagViews trims.
                String[] identityStringArr = "".equals(identityLimit) ? new String[0] : identityLimit.split(",");
                String peopleDisplay = item.optString("people_display");
                // optBoolean reads a missing flag as false, so an item without flags falls through
                // to the hidden-status branch.
                Boolean isNew = item.optBoolean("isNew");
                Boolean isWithin3Days = item.optBoolean("isWithin3Days");
                Boolean isExpired = item.optBoolean("isExpired");

                String uuid = item.optString("uuid");

                String color, statusText;

                viewHolder.titleText.setText(title);
                viewHolder.peopleCountText.setText(peopleDisplay);
                viewHolder.dateTimeText.setText(dateDisplayText);

                // Colors are reset on every bind because a recycled holder may still carry the
                // grey of an expired row.
                viewHolder.titleText.setTextColor(Color.parseColor("#2a58a0"));
                viewHolder.peopleCountText.setTextColor(Color.parseColor("#169dbe"));
                viewHolder.dateTimeText.setTextColor(Color.parseColor("#797979"));
                viewHolder.applyTipsText.setTextColor(Color.parseColor("#797979"));

                // Visibility is reset for the same reason, since the last branch below hides the
                // tag.
                viewHolder.statusTag.setVisibility(View.VISIBLE);

                // The checks run in priority order: an item flagged both new and expired shows
                // "NEW!" in green and keeps the normal text colors.
                if (isNew) {
                    color = "#62b749";
                    statusText = "NEW!";
                } else if (isWithin3Days) {
                    color = "#e83e3e";
                    statusText = "即將截止";
                } else if (isExpired) {
                    color = "#b2b2b2";
                    statusText = "已截止";

                    viewHolder.titleText.setTextColor(Color.parseColor("#b2b2b2"));
                    viewHolder.peopleCountText.setTextColor(Color.parseColor("#b2b2b2"));
                    viewHolder.dateTimeText.setTextColor(Color.parseColor("#b2b2b2"));
                    viewHolder.applyTipsText.setTextColor(Color.parseColor("#b2b2b2"));
                } else {
                    color = "#b2b2b2";
                    statusText = "";
                    viewHolder.statusTag.setVisibility(View.GONE); // 不是新資訊、不在3天內也未截止，狀態不顯示
                }
                viewHolder.statusTag.setText(statusText);
                viewHolder.statusTag.setTextColor(Color.parseColor(color));

                // The pill border uses the status color; in the hidden case it is drawn grey on a
                // view that is gone.
                shapeBuilder.clear()
                        .cornerRadiusPx(50)
                        .strokeHex(1, color)
                        .secondaryStrokeHex(1, color)
                        .padding(0, 0, 6, 6)
                        .applyTo(viewHolder.statusTag);

                // isExpired is passed as allRed, which turns every identity tag grey for expired
                // items.
                addTagViews(new ArrayList<>(Arrays.asList(identityStringArr)), viewHolder.identityTagLayout, isExpired, "identityTag");
                viewHolder.applyTipsText.setText(emplidDisplayText);

                // Set click listener for item details
                viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is handed to the detail screen through AwardmgtUtils before the
                        // activity starts; the Intent itself carries no extras.
                        AwardmgtUtils.setAwardPack(item);
                        Intent intent = new Intent(context, AwardmgtDetailActivity.class);
                        startActivity(intent);
                    }
                });
            } catch (Exception e) {
                // A failure anywhere in the bind is only printed, so the row keeps whatever fields
                // were set before it.
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return scholarshipList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;

            FlexboxLayout titleLayout;
            AlleTextView titleText, statusTag;

            AlleTextView peopleCountText;
            FlexboxLayout identityTagLayout;

            LinearLayout dateTimeLayout;
            AlleTextView dateTimeText;
            AlleTextView applyTipsText;

            ViewHolder(View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);
                titleLayout = itemView.findViewById(R.id.titleLayout);
                titleText = itemView.findViewById(R.id.scholarshipTitleText);
                statusTag = itemView.findViewById(R.id.statusTag);

                peopleCountText = itemView.findViewById(R.id.peopleCountText);
                identityTagLayout = itemView.findViewById(R.id.identityTagLayout);

                dateTimeLayout = itemView.findViewById(R.id.dateTimeLayout);
                dateTimeText = itemView.findViewById(R.id.dateTimeText);

                applyTipsText = itemView.findViewById(R.id.applyTipsText);
            }
        }

        /**
         * Runs on every bind, underlining the title and giving the card a white background with
         * rounded corners of marginHalf.
         */
        private void styleTitle(ViewHolder viewHolder) {
            viewHolder.titleText.getPaint().setUnderlineText(true);
            viewHolder.titleText.getPaint().setAntiAlias(true);
            viewHolder.titleText.getPaint().setDither(true);

            shapeBuilder.clear().solidColorHex("#ffffff").cornerRadiusPx(marginHalf).applyTo(viewHolder.layout);
        }
    }

    /**
     * Rebuilds the group's children from tags; removeAllViews comes first so a recycled holder
     * does not pile up tags from earlier rows.
     */
    private void addTagViews(ArrayList<String> tags, ViewGroup viewGroup, Boolean allRed, String tagName) {
        viewGroup.removeAllViews();
        for (int i = 0; i < tags.size(); i++) {
            try {
                String tag = tags.get(i).trim();
                AlleTextView textView = new AlleTextView(context);
                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, (int) getResources().getDimension(R.dimen.margin_half),
                        (int) getResources().getDimension(R.dimen.margin_half), 0);

                textView.setLayoutParams(params);
                int identifier;
                switch (tagName) {
                    case "identityTag":
                        identifier = 0; break;
                    default:
                        identifier = -1;
                }
                switch (identifier) {
                    case 0:
                        String color;
                        if (allRed) {
                            color = "#b2b2b2";
                        } else {
                            // Colors cycle by index: for four tags the order is #ff7600, #ff5050,
                            // #0093ff, then #ff7600 again.
                            if (i % 3 == 0)
                                color = "#ff7600";
                            else if (i % 3 == 1)
                                color = "#ff5050";
                            else
                                color = "#0093ff";
                        }

                        // The text-size dimension in pixels is converted with DisplayUtils.pxToDp
                        // and then applied in SP units.
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                DisplayUtils.pxToDp(getResources().getDimension(R.dimen.text_size_content), context));
                        textView.setTextColor(Color.parseColor(color));
                        textView.setText(tag);
                        shapeBuilder.clear().cornerRadiusPx(50).strokeHex(1, color).secondaryStrokeHex(1, color)
                                .padding(marginQuarter, marginQuarter, 6, 6)
                                .applyTo(textView);
                }

                viewGroup.addView(textView);
            } catch (Exception e) {
                // A failing tag is skipped and the loop goes on with the next one.
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives both filter buttons the same thin bordered rounded shape in a single call.
     */
    private void styleButtons() {
        shapeBuilder.clear().cornerRadiusPx(6).strokeHex(1, "#b5bed3").secondaryStrokeHex(1, "#b5bed3")
                .padding(5, 5, 5, 5)
                .applyToViews(new View[]{semesterBtn, identityBtn});
    }

    /**
     * Turns the returnCode string into a number and branches on it; an unknown code does nothing,
     * and a JSONException ends the rest of the branch it occurs in.
     */
    private void handleApiResult(JSONArray rtTlist, String returnCode) {
        try {
            int identifier;
            switch (returnCode) {
                case "semester":
                    identifier = 0; break;
                case "identity":
                    identifier = 1; break;
                case "scholarshiplist":
                    identifier = 2; break;
                default:
                    identifier = -1;
            }
            switch (identifier) {
                case 0:
                    semesterList.clear();
                    semesterNames.clear();
                    for (int i = 0; i < rtTlist.length(); i++) {
                        JSONObject obj = rtTlist.getJSONObject(i);
                        semesterList.add(obj);
                        semesterNames.add(obj.optString("v"));
                    }

                    // With an empty semester list, getJSONObject(0) throws JSONException and the
                    // outer catch prints it, so no scholarship request is sent.
                    semesterText.setText(rtTlist.getJSONObject(0).optString("v")); // 初次進入預設帶入第一個學年期
                    selectedSemester = rtTlist.getJSONObject(0).optString("k");
                    // The scholarship list is requested only from here or from the dialogs, so the
                    // first load always waits until a semester is known.
                    requestScholarshipList();
                    break;
                case 1:
                    identityList.clear();
                    identityNames.clear();
                    for (int i = 0; i < rtTlist.length(); i++) {
                        JSONObject obj = rtTlist.getJSONObject(i);
                        identityList.add(obj);
                        identityNames.add(obj.optString("v"));
                    }
                    // Added after the loop so that only identityNames carries the "all" entry, at
                    // index 0; identityList stays aligned with the server data.
                    identityNames.add(0, "全部身分");
                    break;
                case 2:
                    // 清除舊資料再新增新資料
                    scholarshipList.clear();
                    // The old rows are cleared first, so an empty reply leaves scholarshipList
                    // empty.
                    if (rtTlist.length() > 0) {
                        noDataText.setVisibility(View.GONE);

                        for (int i = 0; i < rtTlist.length(); i++) {
                            JSONObject userObj = rtTlist.getJSONObject(i);
                            scholarshipList.add(userObj);
                        }

                        // Sort items
                        Collections.sort(scholarshipList, new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject obj1, JSONObject obj2) {
                                int isExpired1 = obj1.optBoolean("isExpired") ? 1 : 0;
                                String date1 = obj1.optString("date1");
                                int isExpired2 = obj2.optBoolean("isExpired") ? 1 : 0;
                                String date2 = obj2.optString("date1");
                                if (isExpired1 > isExpired2) return 1; // 已截止的排在後
                                if (isExpired1 < isExpired2) return -1;
                                if (date1.compareTo(date2) < 0) return 1; // 日期較晚的排在前
                                if (date1.compareTo(date2) > 0) return -1;
                                return 0;
                            }
                        });

                        // Each non-empty load makes a new adapter and layout manager, and
                        // attaching them redraws all rows.
                        adapter = new ScholarshipAdapter(context);
                        scholarshipRecycler.setLayoutManager(new LinearLayoutManager(context));
                        scholarshipRecycler.setAdapter(adapter);
                    } else {
                        noDataText.setVisibility(View.VISIBLE);
                        // When the reply is empty, the adapter from an earlier load is notified so
                        // its old rows disappear; before any load there is no adapter to notify.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bindViews(View v) {
        scholarshipListLayout = v.findViewById(R.id.scholarshipListLayout);

        searchLayout = v.findViewById(R.id.searchLayout);
        schoolSearchLayout = v.findViewById(R.id.schoolSearchLayout);

        semesterBtn = v.findViewById(R.id.semesterBtn);
        identityBtn = v.findViewById(R.id.identityBtn);

        semesterText = v.findViewById(R.id.semesterText);
        identityText = v.findViewById(R.id.identityText);

        scholarshipRecycler = v.findViewById(R.id.scholarshipListRecyclerView);

        noDataText = v.findViewById(R.id.noDataText);
    }

    private void setClickListeners() {
        // The dialog gets the names list as it is at click time, so it is empty until the matching
        // reply has arrived.
        semesterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionDialog("semester", semesterNames);
            }
        });
        identityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionDialog("identity", identityNames);
            }
        });
    }

    /**
     * set option dialog & handle selection
     */
    private void showOptionDialog(String type, ArrayList<String> options) {
        try {
            int identifier;
            switch (type) {
                case "semester":
                    identifier = 0; break;
                case "identity":
                    identifier = 1; break;
                default:
                    identifier = -1;
            }

            String[] selectedVals;
            switch(identifier) {
                case 0:
                    selectedVals = options.toArray(new String[0]);
                    // Passing -1 leaves no item checked, and tapping an item applies it at once
                    // with no confirm step.
                    new AlertDialog.Builder(context)
                        .setTitle("請選擇學年期")
                        .setSingleChoiceItems(selectedVals, -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int idx) {
                                dialog.dismiss();
                                try {
                                    // idx points straight into semesterList because semesterNames
                                    // was built alongside it.
                                    String v = semesterList.get(idx).getString("v");
                                    selectedSemester = semesterList.get(idx).getString("k");
                                    semesterText.setText(v);
                                    requestScholarshipList();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNeutralButton("取消", null).show();
                    break;
                case 1:
                    selectedVals = options.toArray(new String[0]);
                    new AlertDialog.Builder(context)
                        .setTitle("請選擇身分")
                        .setSingleChoiceItems(selectedVals, -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int idx) {
                                dialog.dismiss();
                                try {
                                    String v;
                                    // Index 0 is the "all" entry and clears the filter; any other
                                    // index is shifted down by one, so tapping idx 2 reads
                                    // identityList entry 1.
                                    if (idx == 0) {
                                        v = options.get(idx);
                                        selectedIdentity = "";
                                    } else {
                                        v = identityList.get(idx-1).getString("v");
                                        selectedIdentity = identityList.get(idx-1).getString("k");
                                    }
                                    identityText.setText(v);
                                    requestScholarshipList();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNeutralButton("取消", null).show();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * request identity list
     */
    private void requestIdentity() {
        // The dialog is shown only if it is not already up, and it cannot be dismissed by the
        // user; all three requests share it, so the first reply or failure closes it even if
        // another request is still pending.
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }
        try {
            AuthApi auth = new AuthApi(this);
            String api = "web-awardmgt/res/oauth_data/gen/bascls/stdreg";
            // Passes "identity", the same key that handleApiResult branches on.
            auth.getRequestFull("getIdentity", session.getTargetUrlBase(), api, new JSONObject(), session.getAuthCode(), "identity", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * request scholarship list
     */
    private void requestScholarshipList() {
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }
        JSONObject para = new JSONObject();
        try {
            // Both filters are sent on every request, as empty strings when nothing is chosen.
            para.put("seyearsem", selectedSemester);
            para.put("stdreg", selectedIdentity);

            // The JSON filter string is encoded by ParamEncoder and appended as the operator query
            // value after the "_b_" prefix.
            String api = "web-awardmgt/res/oauth_data/gen/award/getawards?operator=_b_" +
                    ParamEncoder.encode(para.toString());
            new AuthApi(this).getRequestFull("getScholarshipList", session.getTargetUrlBase(), api, new JSONObject(), session.getAuthCode(), "scholarshiplist", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * request semester list
     */
    private void requestSemester() {
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }
        try {
            AuthApi auth = new AuthApi(this);
            String api = "web-awardmgt/res/oauth_data/gen/bascls/bassem";
            auth.getRequestFull("getSemester", session.getTargetUrlBase(), api, new JSONObject(), session.getAuthCode(), "semester", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.log(logTag, "onAttach");

        // Stored here because onViewCreated and every later request or dialog rely on it.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_awardmgt_scholarship_list, container, false);
        Logger.log(logTag, "onCreateView");

        return v;
    }

    @Override
    public void onFail(String apiName, String status, JSONObject rtMap) {
        Logger.log(logTag, "ApiName = " + apiName + " returnCode = " + status + " para = " + rtMap);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject rtMap, JSONArray rtTlist) {
        Logger.log(logTag, "ApiName = " + apiName + " returnCode = " + returnCode +
                " para = " + rtTlist + " extra = " + rtMap);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // All three known API names go to handleApiResult; any other name only closes the progress
        // dialog.
        switch (apiName) {
            case "getSemester":
                handleApiResult(rtTlist, returnCode);
                break;
            case "getIdentity":
                handleApiResult(rtTlist, returnCode);
                break;
            case "getScholarshipList":
                handleApiResult(rtTlist, returnCode);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(logTag, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(logTag, "onResume");
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.log(logTag, "onViewCreated");

        userInfo = SessionManager.getInstance(context).getUserInfo();

        // The progress dialog is created here, so no request method may run before onViewCreated.
        progressDialog = new ProgressDialog(context);

        // The margin fields are read in dp through the shared builder before any shape that uses
        // them is drawn.
        shapeBuilder = DrawableBuilder.getInstance(context);
        marginQuarter = shapeBuilder.getDimensionDp(R.dimen.margin_quarter);
        marginHalf = shapeBuilder.getDimensionDp(R.dimen.margin_half);
        margin = shapeBuilder.getDimensionDp(R.dimen.margin);
        marginDouble = shapeBuilder.getDimensionDp(R.dimen.margin_double);

        bindViews(view);
        styleButtons();
        setClickListeners();
        // Both filters are reset so that a recreated view starts from the first semester with no
        // identity filter.
        selectedSemester = "";
        selectedIdentity = "";
        // Both requests go out together: the identity reply may arrive at any time, while the
        // scholarship list follows the semester reply.
        requestSemester();
        requestIdentity();
    }
}
