/*
 * Holds library-screen state in static fields that every screen shares for the life of the
 * process, and fills book cards. bindBookView looks up the card's views, loads the cover with
 * Glide, writes the title, author, ISBN, tag and memo, and hides through showRow each row that has
 * no value.
 */
package config;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.core.SchoolApp;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The library screens' shared state and helpers: the hot-book lists per grade, the names of the
 * SR levels, and the binding of one book into the book card layout (item_book).
 */
public class AppConfig {
    /** Where a relative book or fair picture path is found: the school's server. */
    public static String imageBaseUrl = SchoolApp.getInstance().getTargetUrlBase();

    /** The hot books of each grade ("all" for the whole school), as the server sent them. */
    public static HashMap<String, JSONArray> hotBooks = new HashMap<>();

    /** The grades whose hot books are shown, "all" first. */
    public static List<String> hotYears;

    /** The name of each SR level, by the level number (book_sr) the server sends. */
    public static final String[] srNames = {"未分級", "SR 1", "SR 2", "SR 3", "SR 4", "SR 5", "SR 6", "SR 7", "SR 8", "SR 9"};

    /** Mode of bindBookView for a row of a list: the memo is cut to three lines. */
    private static final int MODE_LIST_ROW = 3;

    /**
     * Shows a book (keys bok_img, name_book, name_auth, no_isbn, memo) in a view made from
     * item_book: a relative picture path gets imageBaseUrl before it, absent author, ISBN and
     * memo rows are hidden, and hotYear (the grade of a hot-book list, "all" for the school)
     * shows as the card's tag. The mode tells where the card stands: 2 the hot-book card, 3 a row
     * of a list, 4 a detail dialog.
     */
    public static void bindBookView(Context context, View view, JSONObject book, int mode, String hotYear) {
        // All seven views must exist in the passed layout, since each is used without a null
        // check.
        ImageView cover = view.findViewById(R.id.img_book);
        AlleTextView title = view.findViewById(R.id.tv_title);
        AlleTextView author = view.findViewById(R.id.tv_auth);
        AlleTextView isbn = view.findViewById(R.id.tv_isbn);
        AlleTextView tag = view.findViewById(R.id.tv_tag);
        View memoLayout = view.findViewById(R.id.linear_memo);
        AlleTextView memo = view.findViewById(R.id.tv_content);

        String img = book.optString("bok_img");
        // optString gives "" for a missing key and isBlank treats it as empty, so the placeholder
        // icon shows.
        if (!StringUtil.isBlank(img)) {
            // Any path starting with http, https included, is used as it is; other paths are
            // appended to imageBaseUrl with no slash added, so the two pieces must fit together.
            if (!img.startsWith("http")) img = imageBaseUrl.concat(img);
            // The placeholder shows while Glide loads the picture.
            Glide.with(context).load(img).placeholder(R.drawable.icon_picture).into(cover);
        } else {
            cover.setImageResource(R.drawable.icon_picture);
        }

        title.setText(book.optString("name_book"));
        showRow(author, "作者：", book.optString("name_auth"));
        showRow(isbn, "ISBN：", book.optString("no_isbn"));

        // A blank hotYear marks a card outside a hot-book list and hides the tag; "3" gives 3年級熱門.
        if (StringUtil.isBlank(hotYear)) {
            tag.setVisibility(View.GONE);
        } else {
            tag.setVisibility(View.VISIBLE);
            tag.setText("all".equals(hotYear) ? "全校熱門" : hotYear + "年級熱門");
        }

        String memoText = book.optString("memo");
        if (StringUtil.isBlank(memoText)) {
            memoLayout.setVisibility(View.GONE);
        } else {
            memoLayout.setVisibility(View.VISIBLE);
            memo.setText(memoText);
            // Only a list row is cut to three lines with an ellipsis; the other modes set no line
            // limit here.
            if (mode == MODE_LIST_ROW) {
                memo.setMaxLines(3);
                memo.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }

    private static void showRow(AlleTextView view, String label, String value) {
        // The label goes in front of the value, so the author row reads 作者： followed by the name,
        // and a blank value hides the whole row.
        if (StringUtil.isBlank(value)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(label + value);
        }
    }

    /** The explanation of the SR book list, opened by its top bar's "說明". */
    public static void showSrIntro(Context context) {
        // A one-button dialog; the null listener just lets the button close it.
        new AlertDialog.Builder(context)
                .setTitle("SR書目說明")
                .setMessage("SR書目依書籍的SR等級分類，列出各等級的書目數量；點選等級可查看該等級的書目。")
                .setPositiveButton(R.string.confirm, null)
                .show();
    }
}
