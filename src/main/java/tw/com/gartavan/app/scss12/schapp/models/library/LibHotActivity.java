/*
 * Loads the school's hot-book lists for every year plus an "all" list, then shows them one card at
 * a time with previous and next buttons. initData resets the shared AppConfig.hotYears and
 * hotBooks and sends one request per year, each tagged "getHotestBook_" plus the year. Every year
 * answer, success or failure, goes through keepYearAnswer, which stores that year's array and
 * counts answers in yearIndex. When the count reaches the number of years, loadBooksList flattens
 * all years into books, and showCurrentBook draws the card at bookIndex.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import base.BaseActivity;

import config.AppConfig;

import data.ClassRepository;
import app.session.SessionManager;

import model.UserInfo;

import app.util.DisplayUtils;
import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.UploadResultHandler;

import app.net.LibraryApi;

public class LibHotActivity extends BaseActivity
        implements ApiCallback4, UploadResultHandler {
    private final String className =
            getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp session;
    private UserInfo userInfo;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;

    /**
     * Holds the half margin converted from pixels to dp, used as padding on all four sides of the
     * memo box in showCurrentBook.
     */
    float density;
    private CardView lastCard, nextCard;
    private AlleTextView seeMoreView;

    private LinearLayout bookContainer;
    /**
     * Counts the year answers received; it is not a position, and it must be 0 before the first
     * request goes out.
     */
    private int yearIndex;
    /**
     * Position in books of the card on screen; set in loadBooksList and moved by the previous and
     * next cards.
     */
    private int bookIndex;

    /**
     * Stays null until every year has answered, which is why the click handlers check for null.
     */
    private List<JSONObject> books;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_hot);
        SchoolApp.getInstance().addActivity(this);
        initData();
    }

    private void initPlaceholder() {

    }

    private void initData() {
        session = SchoolApp.getInstance();
        userInfo = SessionManager.getInstance(this).getUserInfo();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        float padding = DisplayUtils.pxToDp(getResources().getDimension(R.dimen.margin_half), this);
        density = padding;

        initPlaceholder();

        findViews();
        setListeners();
        addTopFragment();
        // 請求資料
        AppConfig.hotBooks = new HashMap<>();
        AppConfig.hotYears = ClassRepository.getInstance(this).getYearList();
        AppConfig.hotYears.add(0, "all");
        yearIndex = 0;
        for (String hotYear : AppConfig.hotYears) {
            requestHotBooks(hotYear);
        }
    }

    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject extraInfo) {
        Logger.log(className, "ApiName = " + ApiName + ", para = " + para + ", extra = " + extraInfo);
        switch (ApiName) {
            // Replies tagged lauth_check are dropped without being counted; any other tag counts
            // as a year answer.
            case "lauth_check":
                break;

            default:
                keepYearAnswer(ApiName, para);
                break;
        }
    }

    /**
     * Keeps one year's books and counts the answer; a failed year (see onFailure) keeps none, so
     * loadBooksList runs once every year has answered.
     */
    private void keepYearAnswer(String ApiName, JSONArray para) {
        // "getHotestBook_all" splits into "getHotestBook" and "all", and the year part becomes the
        // map key that loadBooksList looks up.
        String[] key = ApiName.split("_");
        if (key[0].equals("getHotestBook")) {
            AppConfig.hotBooks.put(key[1], para);
        }

        yearIndex++;
        if (yearIndex == AppConfig.hotYears.size()) {
            loadBooksList();
        }
    }

    /**
     * Walks the years in hotYears order and appends each book tagged with its hot_year, so the
     * card and the see-more link know its year. The starting card is the book whose no_isbn and
     * year match the "no_isbn" and "hot_year" extras. With no match bookIndex stays 0, and with
     * several matches the last one wins.
     */
    private void loadBooksList() {
        books = new ArrayList<>();
        String noIsbn = getIntent().hasExtra("no_isbn") ? getIntent().getStringExtra("no_isbn") : "";
        String hotYear = getIntent().hasExtra("hot_year") ? getIntent().getStringExtra("hot_year") : "";

        bookIndex = 0;
        for (String year : AppConfig.hotYears) {
            JSONArray para = AppConfig.hotBooks.get(year);

            for (int i = 0; i < Objects.requireNonNull(para).length(); i++) {
                try {
                    JSONObject book = para.optJSONObject(i);
                    book.put("hot_year", year);
                    books.add(book);

                    if (book.optString("no_isbn").equals(noIsbn) && year.equals(hotYear)) {
                        bookIndex = books.size() - 1;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        showCurrentBook();
    }

    @Override
    public void onFailure(JSONObject errMsg, String ApiName) {
        // A failed year is still counted so the list can finish loading, and each failure also
        // shows its own dialog.
        if (ApiName.startsWith("getHotestBook_")) {
            keepYearAnswer(ApiName, new JSONArray());
        }
        try {
            progressDialog.dismiss();

            String errorMessage;

            if (errMsg.has("message"))
                errorMessage = errMsg.getString("message");
            else
                errorMessage = getString(R.string.unkoown_error);

            // Drops text up to the first colon; with no colon, indexOf gives -1 and the whole
            // message stays.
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
        lastCard = findViewById(R.id.card_last);
        seeMoreView = findViewById(R.id.tv_see_more);
        nextCard = findViewById(R.id.card_next);
        bookContainer = findViewById(R.id.linear_book);

        seeMoreView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    private void setListeners() {
        lastCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping back from 0 wraps to the last book. Taps before the list has loaded,
                // or with an empty list, are ignored.
                if (books == null || books.isEmpty()) {
                    return;
                }
                bookIndex--;

                if(bookIndex < 0) {
                    bookIndex += books.size();
                }
                showCurrentBook();
            }
        });

        nextCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (books == null || books.isEmpty()) {
                    return;
                }
                // With 5 books, stepping forward from 4 reaches 5, which equals the size, so the
                // index wraps to 0.
                bookIndex++;

                if(bookIndex == books.size()) {
                    bookIndex -= books.size();
                }
                showCurrentBook();
            }
        });

        seeMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before loadBooksList has run, books is still null, so a tap here is ignored.
                if (books == null || books.isEmpty()) {
                    return;
                }
                // The book carries the hot_year set in loadBooksList, and LibHotListActivity
                // receives it together with no_isbn.
                JSONObject book = books.get(bookIndex);
                String hotYear = book.optString("hot_year");
                String noIsbn = book.optString("no_isbn");

                Intent intent = new Intent(LibHotActivity.this, LibHotListActivity.class);
                intent.putExtra("no_isbn", noIsbn);
                intent.putExtra("hot_year", hotYear);
                startActivity(intent);
            }
        });
    }

    /**
     * Adds the top bar when the container is empty and otherwise replaces it, so a restored
     * activity keeps a single bar.
     */
    private void addTopFragment() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // 開始將UI物件放入對應欄位內
            if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
                fragmentTransaction.add(R.id.modeltopLayout, FragmentFactory.create("書籍介紹", 4));
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, FragmentFactory.create("書籍介紹", 4));
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the previous card first, so the container holds at most one book; an empty list
     * leaves the container as it was.
     */
    private void showCurrentBook() {
        if (books.isEmpty()) {
            return;
        }
        JSONObject book = books.get(bookIndex);

        // 清空容器
        bookContainer.removeAllViews();
        // 建立新卡片
        View card = inflater.inflate(R.layout.item_book, null);
        LinearLayout memo = card.findViewById(R.id.linear_memo);

        // 設定介紹框外框
        DrawableBuilder.getInstance(this)
                .solidColorHex("#EEEEEE")
                .cornerRadiusPx(5f)
                .padding(density, density, density, density)
                .applyTo(memo);

        // 帶入資料
        AppConfig.bindBookView(this, card, book, 2, book.optString("hot_year"));

        // 加入容器
        bookContainer.addView(card);
    }

    private void showDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    private void requestHotBooks(String hotYear) {
        JSONObject jsonSend = new JSONObject();
        try {
            jsonSend.put("path", "web-cms_portal/service/oauth_data/l_book/select");
            jsonSend.put("method", "getHotestBook");
            jsonSend.put("schno", userInfo.getSchoolNo());
            jsonSend.put("s_row", 1);
            jsonSend.put("e_row", 10);
            // For "all" the value is null, and org.json's put with a null value removes the key,
            // so the request carries no type; every other year is sent as type.
            jsonSend.put("type", hotYear.equals("all") ? null : hotYear);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The year in the tag is how keepYearAnswer tells which year an answer belongs to.
        new LibraryApi(this).loadAppPath("getHotestBook"+ "_" + hotYear, session.getTargetUrlBase(), jsonSend, session.getAuthCode());
    }
}
