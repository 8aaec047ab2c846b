/*
 * Shows one person's library borrowing record for the name and idno passed in the launching
 * intent. init wires the views, title bar and tab listeners, then fetchRecord sends one
 * "getRecord" request through LibraryApi. The reply arrives in onSuccess, which stores the
 * overdue, reserve, reading and history arrays in fields, sets the tab labels and visibility,
 * selects a default tab and works out how many more books may be borrowed. The four tabs share one
 * click listener that restyles them and hands the matching array to BookAdapter, whose rows open a
 * detail dialog for one book.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import app.util.DisplayUtils;
import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Implements ApiCallback4 so LibraryApi reports the request back through onSuccess or onFailure,
 * tagged with the method name passed in fetchRecord.
 */
public class LibRecActivity extends BaseActivity implements UploadResultHandler, ApiCallback4 {
    private SchoolApp session;
    private UserInfo schoolData;
    private ProgressDialog progressDialog;
    /**
     * Half-margin dimension run through DisplayUtils.pxToDp; used as all four paddings of the grey
     * memo background, both in list rows and in the detail dialog.
     */
    float margin;
    private AlleTextView tvBorrowLimit, tvOverdue, tvReserve, tvReading, tvHistory;
    private RecyclerView recyclerView;
    private BookAdapter adapter;
    /**
     * Simple class name taken after the last '.', e.g.
     * "tw.com.gartavan.app.scss12.schapp.models.library.LibRecActivity" gives "LibRecActivity";
     * used as the Logger tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * All four arrays start empty, so tab counts and the adapter have valid data before the reply
     * arrives; onSuccess replaces them with the response arrays.
     */
    private JSONArray readingArray = new JSONArray();
    private JSONArray historyArray = new JSONArray();
    private JSONArray overdueArray = new JSONArray();
    private JSONArray reserveArray = new JSONArray();
    /**
     * Order matters: views must be bound before the title bar and listeners touch them, and the
     * adapter must exist before fetchRecord, because onSuccess fires a tab click that calls
     * adapter.setData.
     */
    private void init(){
        session = SchoolApp.getInstance();
        schoolData = SessionManager.getInstance(this).getUserInfo();
        progressDialog = new ProgressDialog(this);
        margin = DisplayUtils.pxToDp(getResources().getDimension(R.dimen.margin_half),this);
        // A missing extra falls back to an empty string, so the title becomes just " 借閱紀錄" and an
        // empty idno is sent to the server.
        String name = getIntent().hasExtra("name")?getIntent().getStringExtra("name"):"";
        String idno = getIntent().hasExtra("idno")?getIntent().getStringExtra("idno"):"";
        bindViews();
        showTopFragment(name.concat(" 借閱紀錄"));
        setTabListeners();
        // Overdue and reserve tabs stay hidden until onSuccess finds at least one entry for them.
        tvOverdue.setVisibility(View.GONE);
        tvReserve.setVisibility(View.GONE);
        adapter = new BookAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        //查詢出借資訊
        fetchRecord(idno);
    }
    private void bindViews(){
        tvBorrowLimit = findViewById(R.id.tv_qt_bor);
        tvOverdue = findViewById(R.id.tv_overdue);
        tvReserve = findViewById(R.id.tv_reserve);
        tvReading = findViewById(R.id.tv_reading);
        tvHistory = findViewById(R.id.tv_history);
        recyclerView = findViewById(R.id.recyclerView);
    }
    /**
     * One listener serves all four tabs, so restyling and data switching stay in one place;
     * onSuccess also triggers it through callOnClick to pick the first tab.
     */
    private void setTabListeners(){
        View.OnClickListener listener = new View.OnClickListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onClick(View v) {
                //預設重設
                tvOverdue.setTextColor(Color.parseColor("#de6935"));
                tvOverdue.setBackgroundResource(R.drawable.pub_red_stroke5);
                tvReserve.setTextColor(Color.parseColor("#1c8faa"));
                tvReserve.setBackgroundResource(R.drawable.pub_green_stroke6);
                tvReading.setTextColor(Color.parseColor("#1c8faa"));
                tvReading.setBackgroundResource(R.drawable.pub_green_stroke6);
                tvHistory.setTextColor(Color.parseColor("#1c8faa"));
                tvHistory.setBackgroundResource(R.drawable.pub_green_stroke6);
                // Only the clicked tab gets white text, a filled background and its array in the
                // adapter; a view id matching no case just leaves all tabs unselected.
                switch (v.getId()){
                    case R.id.tv_overdue:
                        adapter.setData(overdueArray);
                        tvOverdue.setTextColor(Color.WHITE);
                        tvOverdue.setBackgroundResource(R.drawable.pub_red_stroke6);
                        break;
                    case R.id.tv_reserve:
                        adapter.setData(reserveArray);
                        tvReserve.setTextColor(Color.WHITE);
                        tvReserve.setBackgroundResource(R.drawable.pub_green_stroke7);
                        break;
                    case R.id.tv_reading:
                        adapter.setData(readingArray);
                        tvReading.setTextColor(Color.WHITE);
                        tvReading.setBackgroundResource(R.drawable.pub_green_stroke7);
                        break;
                    case R.id.tv_history:
                        adapter.setData(historyArray);
                        tvHistory.setTextColor(Color.WHITE);
                        tvHistory.setBackgroundResource(R.drawable.pub_green_stroke7);
                        break;
                }
            }
        };
        tvOverdue.setOnClickListener(listener);
        tvReserve.setOnClickListener(listener);
        tvReading.setOnClickListener(listener);
        tvHistory.setOnClickListener(listener);
    }
    private void showTopFragment(String title) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();

            // Adds the title bar the first time and replaces it when one is already in the
            // container, so calling this again does not stack bars.
            if (fm.findFragmentById(R.id.modeltopLayout) == null) {
                fragmentTransaction.add(R.id.modeltopLayout, FragmentFactory.newTopBar(title, 4));
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, FragmentFactory.newTopBar(title, 4));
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
    //查詢出借資訊
    private void fetchRecord(String idno){
        // The request carries the service path, the school number from the session's UserInfo and
        // the idno of the person being looked up; a put failure is only printed and the request
        // still goes out.
        JSONObject input = new JSONObject();
        try {
            input.put("path", "oauth_data/service/web-library/record/select");
            input.put("schno", schoolData.getSchoolNo());
            input.put("idno", idno);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // "getRecord" comes back as the method argument of onSuccess or onFailure, which is how
        // onSuccess chooses its branch.
        LibraryApi api = new LibraryApi(this);
        api.loadAppPath("getRecord", session.getTargetUrlBase(), input, session.getAuthCode());
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    /**
     * The title bar's action and secondary buttons do nothing on this screen.
     */
    @Override
    public void onTopBarAction() {

    }

    @Override
    public void onTopBarSecondaryAction() {

    }

    @Override
    public void onFailure(JSONObject exception, String method) {
        try {
            // Dismissing is done first so the progress dialog is gone before the alert appears.
            progressDialog.dismiss();
            String msg;
            if (exception.has("message")){
                msg = exception.getString("message");
            }
            else{
                msg = getString(R.string.unkoown_error);
            }
            // Keeps only the text after the first colon: "Error:timeout" becomes "timeout"; with
            // no colon indexOf gives -1, so substring(0) keeps the whole message.
            String err_msg = msg.substring(msg.indexOf(":") + 1);
            showAlert(getString(R.string.error), err_msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before init because bindViews looks up its views in this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_rec);
        SchoolApp.getInstance().addActivity(this);
        init();
    }

    @Override
    public void onSuccess(JSONArray ary, String method, JSONObject extra) {
        Logger.log(tag, "ApiName = " + method + ", para = " + ary + ", extra = " + extra);
        switch (method) {
            case "getRecord":
                // Only the first element of the reply is read; an empty reply keeps the current
                // arrays, which start empty, so all counts read 0 and the reading tab is selected.
                if (ary.length() > 0){
                    JSONObject input = ary.optJSONObject(0);
                    readingArray = input.optJSONArray("reading");
                    historyArray = input.optJSONArray("history");
                    overdueArray = input.optJSONArray("overdue");
                    reserveArray = input.optJSONArray("reserve");
                }
                // A tab is shown only when its array has entries; reading and history tabs stay
                // visible even at 0.
                if (overdueArray.length() > 0) {
                    tvOverdue.setVisibility(View.VISIBLE);
                } else {
                    tvOverdue.setVisibility(View.GONE);
                }
                if (reserveArray.length() > 0) {
                    tvReserve.setVisibility(View.VISIBLE);
                } else {
                    tvReserve.setVisibility(View.GONE);
                }

                //顯示層數資訊
                tvOverdue.setText("已逾期" + overdueArray.length());
                tvReserve.setText("預約中" + reserveArray.length());
                tvReading.setText("借閱中" + readingArray.length());
                tvHistory.setText("借閱紀錄" + historyArray.length());
                //預設顯示層數優先順序，有逾期顯示逾期，有預約顯示預約，都沒有就顯示借閱中
                if (tvOverdue.getVisibility() == View.VISIBLE) {
                    // callOnClick runs the shared tab listener, which both highlights the tab and
                    // loads its array into the adapter.
                    tvOverdue.callOnClick();
                } else {
                    if (tvReserve.getVisibility() == View.VISIBLE) {
                        tvReserve.callOnClick();
                    } else {
                        tvReading.callOnClick();
                    }
                }
                //可借本數
                String qt_bor = extra.optString("qt_bor");
                // A blank or missing qt_bor counts as a limit of 0; any other value must be an
                // integer string for parseInt below.
                if (StringUtil.isBlank(qt_bor)){
                    qt_bor = "0";
                }
                // Remaining allowance is the limit minus books currently on loan: qt_bor "5" with
                // 2 reading items shows "還可借3本"; a limit below the loan count gives a negative
                // number.
                tvBorrowLimit.setText(String.format("還可借%s本", Integer.parseInt(qt_bor) - readingArray.length()));
                break;
        }
    }

    /**
     * Inner class so it can use the activity's margin field and its context for dialogs; its data
     * is whichever array the selected tab passed to setData.
     */
    public class BookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Starts empty so getItemCount is 0 until a tab is selected.
         */
        private JSONArray data = new JSONArray();
        private final LayoutInflater inflater;
        private int padding = 0;

        public BookAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            // Raw pixel size of the full margin dimension, applied to each row's left, top and
            // right padding in BookViewHolder.
            padding = (int) context.getResources().getDimension(R.dimen.margin);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setData(JSONArray newData) {
            // The array reference itself is kept, not copied, and the whole list is redrawn
            // because any tab switch replaces every row.
            this.data = newData;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return data.length();
        }
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            BookViewHolder viewHolder = (BookViewHolder) holder;
            // The grey rounded background is reapplied on each bind, so recycled rows always get
            // it regardless of the row they last showed.
            DrawableBuilder drawableBuilder = DrawableBuilder.getInstance(LibRecActivity.this).solidColorHex("#EEEEEE").cornerRadiusPx(5f);
            drawableBuilder.padding(margin, margin, margin, margin).applyTo(viewHolder.memoLayout);
            JSONObject item = data.optJSONObject(position);
            // Row content comes from AppConfig.bindBookView with mode 3 and the item's hot_year;
            // the dialog below binds the same item with mode 4.
            AppConfig.bindBookView(LibRecActivity.this, viewHolder.layout, item, 3, item.optString("hot_year"));
            // The click handler captures this position's item, so the dialog shows the book as it
            // was when the row was bound.
            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View dialogView = LayoutInflater.from(LibRecActivity.this).inflate(R.layout.dialog_lib, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(LibRecActivity.this);

                    builder.setCancelable(true);
                    builder.setView(dialogView);
                    AlertDialog alertDialog = builder.create();

                    TextView tvTitle = dialogView.findViewById(R.id.tv_title);
                    TextView tvSr = dialogView.findViewById(R.id.tv_sr);
                    LinearLayout viewLayout = dialogView.findViewById(R.id.linear_book);
                    CardView cardClose = dialogView.findViewById(R.id.card_close);

                    tvTitle.setText("書籍介紹");
                    tvSr.setVisibility(View.GONE);
                    // A separate item_book view is inflated for the dialog rather than reusing the
                    // row view, since the row stays attached to the RecyclerView.
                    View bookView = inflater.inflate(R.layout.item_book, null);
                    LinearLayout memoLayout = bookView.findViewById(R.id.linear_memo);
                    DrawableBuilder drawableBuilder = DrawableBuilder.getInstance(LibRecActivity.this).solidColorHex("#EEEEEE").cornerRadiusPx(5f);
                    drawableBuilder.padding(margin, margin, margin, margin).applyTo(memoLayout);
                    AppConfig.bindBookView(LibRecActivity.this, bookView, item, 4, item.optString("hot_year"));
                    viewLayout.addView(bookView);
                    // The dialog can also be closed from its own close card, besides being
                    // cancelable by back or outside touch.
                    cardClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.show();
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_book, parent, false);
            return new BookViewHolder(view);
        }

        class BookViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout, memoLayout;

            BookViewHolder(@NonNull View itemView) {
                super(itemView);
                memoLayout = itemView.findViewById(R.id.linear_memo);
                layout = itemView.findViewById(R.id.layout);
                // Bottom padding is 0 so stacked rows are separated only by the top padding of the
                // next row.
                layout.setPadding(padding, padding, padding, 0);
            }
        }
    }
}
