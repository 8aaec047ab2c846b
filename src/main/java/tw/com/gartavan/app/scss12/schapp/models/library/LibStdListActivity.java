/*
 * Lists the students of one class with their library borrowing counts. On creation it puts a title
 * fragment into the top bar and attaches a LibStudentAdapter to the RecyclerView. If the launching
 * Intent carries a "classid" extra, it requests that class's records through LibraryApi; otherwise
 * no request is sent and the list stays empty. A successful reply returns through onSuccess under
 * the tag "getClassRecords" and replaces the adapter's array, while a failure shows a modal
 * dialog. Tapping a row opens LibRecActivity for that student.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import app.callback.UploadResultHandler;

import app.net.LibraryApi;

import app.session.SessionManager;

import model.UserInfo;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class LibStdListActivity extends BaseActivity implements ApiCallback4, UploadResultHandler {
    private SchoolApp session;
    private UserInfo api;
    /**
     * Keeps the text after the last dot of the full class name as the log tag, e.g.
     * "a.b.LibStdListActivity" gives "LibStdListActivity"; with no dot, lastIndexOf returns -1 and
     * the whole name is kept.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private ProgressDialog progressDialog;
    private AlleTextView noDataText;
    private RecyclerView recyclerView;
    private LibStudentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_std_list);
        // Registers this activity with the shared SchoolApp instance before any view setup runs.
        SchoolApp.getInstance().addActivity(this);
        initialize();
    }
    //取得參數與程式初始化
    private  void initialize() {
        // Order matters here: session and api must be set before loadClassRecords reads them,
        // bindViews must run before the RecyclerView is configured, and the adapter must exist
        // before the request because onSuccess calls adapter.updateStudents.
        session= SchoolApp.getInstance();
        api = SessionManager.getInstance(this).getUserInfo();
        progressDialog = new ProgressDialog(this);

        bindViews();
        showRecordsFragment();
        adapter = new LibStudentAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Only a launch that carries "classid" triggers a request; without it nothing is fetched
        // and the list stays empty.
        if (getIntent().hasExtra("classid")) {
            loadClassRecords(getIntent().getStringExtra("classid"));
        }

    }

    //連結物件
    private void bindViews(){
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        noDataText = (AlleTextView)findViewById(R.id.nodata);
    }

    private void showRecordsFragment(){
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment f = fm.findFragmentById(R.id.modeltopLayout);
            // Adds the title fragment when the container is empty and replaces it otherwise, so
            // the container holds one fragment at a time.
            if(f == null) {
                ft.add(R.id.modeltopLayout, FragmentFactory.createFragment("借閱紀錄", 4));
                ft.commit();
            }else {
                ft.replace(R.id.modeltopLayout,  FragmentFactory.createFragment("借閱紀錄", 4));
                ft.commit();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm,null)
                .show();
    }

    /**
     * Builds the request body: "path" and "method" select the server operation, and "schno" and
     * "clsno" pick the school and class. The first argument to loadAppPath, "getClassRecords", is
     * the ApiName that onSuccess switches on, so the two strings must match.
     */
    private void loadClassRecords(String classNo) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("path", "oauth_data/service/web-library/record/select");
            obj.put("method", "get_class_records");
            obj.put("schno", api.getSchoolNo());
            obj.put("clsno", classNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new LibraryApi(this).loadAppPath("getClassRecords", session.getTargetUrlBase(), obj, session.getAuthCode());
    }

    @Override
    public void onTopBarAction() {

    }

    @Override
    public void onTopBarSecondaryAction() {

    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    @Override
    public void onSuccess(JSONArray para, String ApiName, JSONObject ext) {
        Logger.log(simpleName, "ApiName = " + ApiName + ", para = " + para + ", extra = " + ext);
        // Only "getClassRecords" is handled; replies under any other ApiName are logged and
        // ignored.
        switch (ApiName) {
            case "getClassRecords":
                adapter.updateStudents(para);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject jsonObject, String ApiName) {
        try {
            progressDialog.dismiss();
            // Falls back to the unknown-error string when the reply has no "message". The text
            // after the first colon is kept, e.g. "Error: timeout" becomes " timeout" with its
            // leading space. When there is no colon, indexOf gives -1, so substring(0) keeps the
            // whole message.
            String message = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            showErrorDialog(getString(R.string.error), message);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Holds the rows as a JSONArray that starts empty, so getItemCount returns 0 until the first
     * reply arrives.
     */
    public class LibStudentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private JSONArray students = new JSONArray();
        private final LayoutInflater layoutInflater;
        int margin, textSize;

        public LibStudentAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
            margin = (int) context.getResources().getDimension(R.dimen.margin);
            textSize = (int) context.getResources().getDimension(R.dimen.text_size_content);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateStudents(JSONArray students) {
            // Stores the caller's array reference itself and redraws every row, since a new reply
            // can change any row.
            this.students = students;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return students.length();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            LibStudentViewHolder vh = (LibStudentViewHolder) holder;
            // Fields are read with opt methods, so a missing key yields "" for text and 0 for
            // counts rather than throwing.
            JSONObject student = students.optJSONObject(position);
            String idno = student.optString("idno");
            String name = student.optString("name");
            String no = student.optString("no");
            int cnt_overdue = student.optInt("overdue_count");
            int qt_bor = student.optInt("qt_bor");
            int reading_count = student.optInt("reading_count");
            // Builds the subtitle from separately coloured pieces. With qt_bor 3, reading_count 2
            // and overdue_count 0 it reads "可借 3 本｜已借 2 本"; with overdue_count 1 it gains "｜逾期 1
            // 本｜". Appending copies the separator's characters and span into the builder, so one
            // separator object can be appended twice.
            String borrow = String.format("可借 %s 本", qt_bor);
            String reading = String.format("已借 %s 本", reading_count);
            String overdue = String.format("逾期 %s 本｜", cnt_overdue);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            SpannableString line = new SpannableString("｜");
            line.setSpan(new ForegroundColorSpan(Color.parseColor("#d5d5d5")),
                    0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            SpannableString borrowText = new SpannableString(borrow);
            borrowText.setSpan(new ForegroundColorSpan(Color.parseColor("#3288d1")),
                    0, borrow.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            SpannableString readingText = new SpannableString(reading);
            readingText.setSpan(new ForegroundColorSpan(Color.parseColor("#1caa9a")),
                    0, reading.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            SpannableString overdueText = new SpannableString(overdue);
            overdueText.setSpan(new ForegroundColorSpan(Color.parseColor("#db4c0c")),
                    0, overdue.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.append(borrowText).append(line).append(readingText);
            // The overdue segment appears only for a positive count, so zero or a missing field
            // hides it.
            if (cnt_overdue > 0)
                builder.append(line).append(overdueText);
            // Shows the seat number before the name, e.g. no "5" becomes "5號 " followed by the
            // name.
            vh.nameText.setText(String.format("%s號 %s", no, name));
            vh.subnameText.setText(builder);
            // A fresh listener is set on every bind and captures this row's name and idno, so a
            // recycled view opens the student it currently shows.
            vh.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LibStdListActivity.this, LibRecActivity.class);
                    intent.putExtra("name", name);
                    intent.putExtra("idno", idno);
                    startActivity(intent);
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = layoutInflater.inflate(R.layout.item_student, parent, false);
            return new LibStudentViewHolder(itemView);
        }

        /**
         * Looks up the row views once per inflated item; the picture is hidden with GONE, so rows
         * keep no space for a photo.
         */
        class LibStudentViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            RoundedImageView picture;
            AlleTextView nameText;
            AlleTextView subnameText;
            AlleTextView contentText;
            ImageView iconImage;

            LibStudentViewHolder(@NonNull View itemView) {
                super(itemView);
                layout = (LinearLayout) itemView.findViewById(R.id.layout);
                picture = (RoundedImageView) itemView.findViewById(R.id.img_pic);
                nameText = (AlleTextView) itemView.findViewById(R.id.tv_name);
                subnameText = (AlleTextView) itemView.findViewById(R.id.tv_subname);
                contentText = (AlleTextView) itemView.findViewById(R.id.tv_content);
                iconImage = (ImageView) itemView.findViewById(R.id.img_icon);
                picture.setVisibility(View.GONE);
            }
        }
    }
}
