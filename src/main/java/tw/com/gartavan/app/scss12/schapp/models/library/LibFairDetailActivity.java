/*
 * Shows one library book fair passed in as JSON in the "object" intent extra, then loads that
 * fair's books into a horizontal list. onCreate runs initLayout, which finds the views, mounts the
 * top bar fragment and fills the header through bindFairInfo before it requests the list. That
 * order matters because the request reads boxid from the fairData that bindFairInfo sets. The
 * server answer comes back through the ApiCallback4 methods: onSuccess hands the array to
 * BookAdapter, and onFailure shows the error in a dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import base.BaseActivity;

import config.AppConfig;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import app.session.SessionManager;

import model.UserInfo;

import app.net.LibraryApi;

import app.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.UploadResultHandler;

public class LibFairDetailActivity  extends BaseActivity
        implements ApiCallback4, UploadResultHandler {
    /**
     * The simple class name, which is the text after the last dot of the full name, used as the
     * log tag in onSuccess.
     */
    private final String className =
            getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp session;
    private UserInfo userInfo;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    AlleTextView titleView;
    private ImageView coverImage;
    private AlleTextView timeView, outView, tagView, contentView;
    private RecyclerView recyclerView;
    private BookAdapter adapter;
    /**
     * Starts as an empty object, so if the extra cannot be parsed, optString("boxid") in
     * initLayout still returns an empty string instead of failing.
     */
    private JSONObject fairData = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_fair_detail);
        SchoolApp.getInstance().addActivity(this);
        initLayout();
    }

    private void initLayout() {
        session = SchoolApp.getInstance();
        userInfo = SessionManager.getInstance(this).getUserInfo();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        findViews();

        addTopFragment();

        bindFairInfo();
        // The adapter must exist before requestFairList runs, because onSuccess calls
        // adapter.setData with the reply.
        adapter = new BookAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        requestFairList(fairData.optString("boxid"));
    }

    /**
     * Parses the "object" extra and fills the cover, title, dates, description, lend marker and
     * keywords. A missing extra leaves box empty, and an empty or malformed string makes the
     * JSONObject constructor throw. The exception is only printed, and every view keeps its layout
     * defaults.
     */
    private void bindFairInfo() {
        String box = "";
        if (getIntent().hasExtra("object")) {
            box = getIntent().getStringExtra("object");
        }

        try {
            fairData = new JSONObject(box);
            String name = fairData.optString("box_name");
            String dateBgn = fairData.optString("date_bgn");
            String dateEnd = fairData.optString("date_end");
            String desc = fairData.optString("box_desc");
            String bokOut = fairData.optString("bok_out");
            String keyword = fairData.optString("fair_keyword");
            String imgUrl = fairData.optString("fair_picurl");
            int bookSize = fairData.optInt("booksize");

            // 顯示圖片
            if (!StringUtil.isBlank(imgUrl)) {
                // A relative picture path is appended to AppConfig.imageBaseUrl; with a blank path
                // nothing is loaded and the cover keeps what the layout sets.
                String url = AppConfig.imageBaseUrl.concat(imgUrl);
                Glide.with(this)
                        .load(url)
                        .placeholder(R.drawable.icon_picture)
                        .into(coverImage);

            }

            // 顯示資訊
            String title = String.format("%s %s冊", name, bookSize);
            SpannableString spannable = new SpannableString(title);
            // The span runs from the end of the name to the end of the title, so only the count
            // part is tinted green and resized. For name "ABC" and booksize 12 the title is "ABC
            // 12冊", and the span covers indices 3 to 7.
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#1e9b65")), name.length(), title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.text_size_content)), name.length(), title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            titleView.setText(spannable);

            timeView.setText(String.format("%s ~ %s", DateUtil.formatDate(dateBgn, true, "yyyy/MM/dd"), DateUtil.formatDate(dateEnd, true, "yyyy/MM/dd")));
            contentView.setText(desc);

            // Only the exact string "1" in bok_out shows the lend marker; any other value,
            // including a missing key, hides it.
            if ("1".equals(bokOut)) {
                outView.setVisibility(View.VISIBLE);

            }else {
                outView.setVisibility(View.GONE);

            }

            tagView.setText(keyword);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject extraInfo) {
        Logger.log(className, "ApiName = " + ApiName + ", para = " + para + ", extra = " + extraInfo);
        // ApiName is the tag given to loadAppPath in requestFairList; replies with any other tag
        // are ignored.
        switch (ApiName) {
            case "getBookFairList":
                adapter.setData(para);
                break;
        }
    }

    /**
     * Dismisses the progress dialog and shows the server's "message", or the unknown-error string
     * when there is none. Text up to the first colon is dropped, so "E01: timeout" becomes "
     * timeout". A message without a colon stays whole because indexOf returns -1 and the substring
     * starts at 0. Any exception, such as a null errMsg, is printed and no dialog appears.
     */
    @Override
    public void onFailure(JSONObject errMsg, String ApiName) {
        try {
            progressDialog.dismiss();

            String errorMessage;

            if (errMsg.has("message"))
                errorMessage = errMsg.getString("message");
            else
                errorMessage = getString(R.string.unkoown_error);

            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            showDialog(getString(R.string.error), errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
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

    private void findViews() {
        coverImage = findViewById(R.id.img_book);
        titleView = findViewById(R.id.tv_title);
        timeView = findViewById(R.id.tv_time);
        outView = findViewById(R.id.tv_out);
        tagView = findViewById(R.id.tv_tag);
        contentView = findViewById(R.id.tv_content);
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * Adds the top bar fragment when the container is empty and otherwise replaces the one already
     * there. A recreated activity whose fragment manager restored the old bar therefore ends up
     * with one bar, not two.
     */
    private void addTopFragment() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // 開始將UI物件放入對應欄位內
            if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
                fragmentTransaction.add(R.id.modeltopLayout, FragmentFactory.create("書展活動", 4));
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, FragmentFactory.create("書展活動", 4));
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back presses and outside taps don't close this dialog; the confirm button, with its null
     * listener, just dismisses it.
     */
    private void showDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Builds the request body from the service path, method name and box id, and sends it tagged
     * "getBookFairList", the ApiName that onSuccess switches on. The base URL and auth code come
     * from session, so this must run after initLayout has set that field.
     */
    protected void requestFairList(String fairId) {
        JSONObject jsonSend = new JSONObject();
        try {
            jsonSend.put("path", "web-national_lib/service/oauth_data/l_box_data/select");
            jsonSend.put("method", "getBookFairList");
            jsonSend.put("boxid", fairId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        new LibraryApi(this).loadAppPath("getBookFairList", session.getTargetUrlBase(), jsonSend, session.getAuthCode());
    }

    /**
     * Holds the fair's books as the JSON array from the server and inflates one item_book3 card
     * per entry.
     */
    public class BookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int margin;

        private JSONArray books = new JSONArray();
        private final LayoutInflater inflater;

        public BookAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            margin = (int) context.getResources().getDimension(R.dimen.margin);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setData(JSONArray books) {
            this.books = books;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return books.length();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_book3, parent, false);
            return new BookViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only returns BookViewHolder.
            BookViewHolder bookHolder = (BookViewHolder) holder;
            JSONObject book = books.optJSONObject(position);

            String imgUrl = book.optString("bok_img");
            String lending = book.optString("lending");
            String name = book.optString("name_book");
            String author = book.optString("name_auth");
            // isbn holds the no_book field and fills the 登陸號 row, while bookcode holds no_isbn and
            // only feeds the fallback cover URL.
            String isbn = book.optString("no_book");
            String bookcode = book.optString("no_isbn");

            // A nonblank bok_img not starting with "https" is appended to AppConfig.imageBaseUrl,
            // and one starting with "https" is loaded as is. A blank one falls back to a cover URL
            // built from the no_isbn value.
            if (!StringUtil.isBlank(imgUrl)) {
                if(!imgUrl.startsWith("https"))
                    imgUrl = AppConfig.imageBaseUrl.concat(imgUrl);

                Glide.with(LibFairDetailActivity.this)
                        .load(imgUrl)
                        .placeholder(R.drawable.icon_picture)
                        .into(bookHolder.coverImage);
            }
            else {
                imgUrl = String.format("https://read.moe.edu.tw/central/isbnlib/bookpic/%s.jpg", bookcode);

                Glide.with(LibFairDetailActivity.this)
                        .load(imgUrl)
                        .placeholder(R.drawable.icon_picture)
                        .into(bookHolder.coverImage);
            }

            // A lending value of exactly "1" marks the book as lent out with an orange frame;
            // anything else shows it as in the library with a green frame. Rows are recycled, so
            // both branches set text and background.
            if ("1".equals(lending)) {
                bookHolder.statusView.setText("外借中");
                bookHolder.statusView.setBackgroundResource(R.drawable.pub_orange_stroke);

            }else {
                bookHolder.statusView.setText("館內");
                bookHolder.statusView.setBackgroundResource(R.drawable.pub_green_stroke8);

            }

            bookHolder.titleView.setText(name);

            // Each branch sets visibility explicitly, since a recycled holder may still carry GONE
            // or VISIBLE from an earlier book.
            if (StringUtil.isBlank(author)) {
                bookHolder.authorView.setVisibility(View.GONE);

            }else {
                bookHolder.authorView.setVisibility(View.VISIBLE);
                bookHolder.authorView.setText("作者："+author);

            }

            if (StringUtil.isBlank(isbn)) {
                bookHolder.isbnView.setVisibility(View.GONE);

            }else {
                bookHolder.isbnView.setVisibility(View.VISIBLE);
                bookHolder.isbnView.setText("登陸號："+isbn);

            }


        }

        class BookViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            ImageView coverImage;
            AlleTextView statusView;
            AlleTextView titleView, authorView, isbnView;

            BookViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.cardview);
                coverImage = itemView.findViewById(R.id.img_book);
                statusView = itemView.findViewById(R.id.tv_tag);
                titleView = itemView.findViewById(R.id.tv_title);
                authorView = itemView.findViewById(R.id.tv_auth);
                isbnView = itemView.findViewById(R.id.tv_isbn);

            }
        }
    }
}
