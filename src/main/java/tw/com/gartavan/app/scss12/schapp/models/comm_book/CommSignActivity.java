/*
 * Shows, for one date, which students' parents have signed, and lets the user send a notification
 * for that date. Setup builds a title bar and a date bar fragment, then requests the list for
 * today. Later requests start from onDateChanged or from a tap on the notification card. Each
 * request shows the shared loading dialog and is answered asynchronously through onSuccess or
 * onFailure, and both of those dismiss the dialog. A list reply is handed to SignAdapter, which
 * turns each JSON entry into one row. The list request and the notification request share
 * signDate, so a notification goes out for the date last requested.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.TitleBarFragment;
import app.core.TitleBarListener;

import app.core.ApiCallback3;
import app.core.DateBarFragment;
import app.core.Logger;
import app.core.SchoolApp;
import app.session.SessionManager;

import model.UserInfo;

import base.BaseActivity;

import app.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.UploadResultHandler;

import app.net.CommBookApi;

/**
 * Acts as its own callback target: CommBookApi replies arrive in onSuccess or onFailure, told
 * apart by the request name, and back presses on the title bar come in through onTopBarBack.
 */
public class CommSignActivity extends BaseActivity
        implements UploadResultHandler, TitleBarListener, ApiCallback3 {
    /**
     * Log tag is the text after the last dot of the fully qualified class name, so
     * a.b.CommSignActivity becomes CommSignActivity.
     */
    private final String tag =
            getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp userSession;
    private UserInfo apiHelper;
    /**
     * One dialog serves both requests; it is shown before each call and dismissed by whichever
     * callback answers.
     */
    private ProgressDialog loadingDialog;
    private LayoutInflater inflater;

    private RecyclerView signRecyclerView;
    private SignAdapter signAdapter;
    private AlleTextView classNameText;
    private CardView notiCard;
    /**
     * The date the list shows: today from the first load, then each date onDateChanged(String)
     * gives; a notification is sent for it.
     */
    private String signDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_sign);
        SchoolApp.getInstance().addActivity(this);

        setupViews();
    }

    private void setupViews() {
        userSession = SchoolApp.getInstance();
        apiHelper = SessionManager.getInstance(this).getUserInfo();
        loadingDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        // bindViews has to run before setListeners, because setListeners attaches the click
        // handler to notiCard and would get a null view otherwise.
        bindViews();
        setListeners();
        setupTopBar();
        setupDatePicker();

        // The adapter is created before the first request is sent, so onSuccess has an adapter to
        // fill when the reply arrives.
        signAdapter = new SignAdapter(this);
        signRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        signRecyclerView.setAdapter(signAdapter);

        classNameText.setText(getIntent().getStringExtra("duty_clsname"));

        // The first load asks for today's date directly and does not go through onDateChanged, so
        // signDate is set to it here.
        signDate = DateUtil.getCurrentDate(8);
        loadSignList(signDate);
    }

    private void setupDatePicker() {
        FragmentManager footer = getSupportFragmentManager();
        FragmentTransaction transaction = footer.beginTransaction();
        Fragment existingFragment = footer.findFragmentById(R.id.modelDatePickerLayout);
        // The date bar starts on the same current date as the first list load, so the bar and the
        // list agree when the screen opens.
        DateBarFragment fragment = new DateBarFragment(this, DateUtil.getCurrentDate(8),
                "#5951cd", "1", true, "yyyy-MM-dd(E)");
        // If the container already holds a fragment, for example one the FragmentManager restored
        // after the activity was recreated, it is replaced rather than added, so two date bars are
        // never stacked.
        if (existingFragment == null) {
            transaction.add(R.id.modelDatePickerLayout, fragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.modelDatePickerLayout, fragment);
            transaction.commit();
        }
    }

    private void bindViews() {
        classNameText = (AlleTextView) findViewById(R.id.tv_clsname);
        notiCard = (CardView) findViewById(R.id.cardview_noti);
        signRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    private void setListeners() {
        notiCard.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                sendNotiSign();
            }
        });
    }

    private void setupTopBar() {
        // Any exception while building the title bar is only printed, and setup carries on.
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment existingFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
            TitleBarFragment fragment = new TitleBarFragment(this);
            if (existingFragment == null) {
                fragmentTransaction.add(R.id.modeltopLayout, fragment);
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, fragment);
                fragmentTransaction.commit();
            }

            fragment.setLeftIcon(R.drawable.icon_chevron_left).setTitle("家長簽名");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter shadows the field, so the caller decides which date is asked for. The JSON
     * carries method=list and sign_date, and the reply comes back under the name getSignSch, which
     * onSuccess switches on.
     */
    private void loadSignList(String signDate) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        JSONObject searchResult = new JSONObject();
        try {
            searchResult.put("method", "list");
            searchResult.put("sign_date", signDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommBookApi api = new CommBookApi(this);
        api.requestSignList("getSignSch",
                userSession.getTargetUrlBase(), searchResult, userSession.getAuthCode());
    }

    /**
     * Sends the current signDate; the reply comes back as notiSign and only closes the dialog.
     */
    private void sendNotiSign() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sign_date", signDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommBookApi api = new CommBookApi(this);
        api.requestNotiSign("notiSign", userSession.getTargetUrlBase(), jsonObject, userSession.getAuthCode());
    }

    /**
     * A failure only closes the dialog. The list keeps the rows it showed last, and the user sees
     * no message.
     */
    @Override
    public void onFailure(JSONObject jsonResult, String api) {
        try {
            loadingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    /**
     * signDate is updated before the reload, so a notification sent afterwards targets the newly
     * picked date.
     */
    @Override
    public void onDateChanged(String date) {
        signDate = date;
        loadSignList(date);
    }

    public void onDatePickerAction() {
        // Nothing to implement here
    }

    public void onDateChanged(String dateStart, int dateEnd) {
        // Nothing to implement here
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String api, JSONObject extraData) {
        Logger.debug(tag, "ApiName = " + api
                + ", para = " + jsonArray
                + ", extra = " + extraData);
        // The dialog is dismissed before the switch, so every reply closes it, including notiSign
        // and any name not listed.
        loadingDialog.dismiss();
        switch (api) {
            case "getSignSch":
                // An empty result clears the previous day's list from the screen.
                if (jsonArray.length() > 0) {
                    signAdapter.updateSigns(jsonArray);
                } else {
                    signAdapter.updateSigns(new JSONArray());
                }
                break;
            case "notiSign":
                break;
            default:
                break;
        }
    }

    /**
     * Reads each row straight from the server's JSON array at bind time. The array starts empty,
     * so the count is 0 until the first reply arrives.
     */
    public class SignAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private JSONArray signs = new JSONArray();

        class SignViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            AlleTextView statusText;
            AlleTextView timeText;

            SignViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tv_name);
                statusText = itemView.findViewById(R.id.tv_sign);
                timeText = itemView.findViewById(R.id.tv_time);
            }
        }

        public SignAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateSigns(JSONArray signs) {
            // Keeps a reference to the given array, not a copy. A full refresh is used because a
            // new date can replace every row.
            this.signs = signs;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return signs.length();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder
            onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater
                    .inflate(R.layout.item_comm_sign, parent, false);
            return new SignViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                     int position) {
            // The cast holds because onCreateViewHolder only ever creates SignViewHolder.
            SignViewHolder signHolder = (SignViewHolder) holder;
            try {
                JSONObject signObj = signs.optJSONObject(position);
                // optString returns an empty string for a missing key, so absent fields show as
                // blank text instead of failing.
                String seatNo = signObj.optString("seat_no");
                String name = signObj.optString("name");
                String signTime = signObj.optString("sign_time");
                String parName = signObj.optString("par_name");
                // Seat number, then 號, then the name; for example, seat_no 5 shows as 5號 followed
                // by the name.
                signHolder.nameText.setText(String.format("%s號 %s", seatNo, name));
                // A blank sign_time marks an unsigned row. Both branches set the status color and
                // the time text because a recycled holder may still show another row's values.
                if (StringUtil.isBlank(signTime)) {
                    signHolder.statusText.setText("未簽名");
                    signHolder.statusText.setTextColor(Color.parseColor("#de8375"));
                    signHolder.timeText.setText("");
                } else {
                    // The parent's name is put in front of the signed label, and the sign time is
                    // reformatted as month/day hour:minute.
                    signHolder.statusText.setText(String.format("%s已簽名", parName));
                    signHolder.statusText.setTextColor(Color.parseColor("#4e46b4"));
                    signHolder.timeText.setText(
                            DateUtil.formatDate(signTime, true, "MM/dd HH:mm"));
                }
            } catch (Exception e) {
                // Any exception is printed and the row keeps its earlier content. One case is an
                // element that is not a JSON object, which gives a null signObj.
                e.printStackTrace();
            }
        }
    }
}
