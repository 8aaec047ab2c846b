/*
 * Shows the students of the class given by the "classid" extra as a list, and opens
 * IpointAwdActivity with the "gift" function for the student whose row icon is tapped. onCreate
 * sets the layout and calls initData, which reads the intent, finds views, installs the top
 * fragment and, only for a non-blank classid, loads students from StudentRepository into a
 * StudentAdapter. The adapter reads the activity's userData and dataJson through two static
 * accessors, so initData must have run before any row is bound or clicked. The API callbacks log
 * the call, close the progress dialog and, on failure, show the server's message in an error
 * dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import data.ClassRepository;
import app.session.SessionManager;
import data.StudentRepository;

import java.util.List;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import model.StudentInfo;
import model.UserInfo;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.AvatarLoader;

import app.callback.ApiCallback;

public class IpointClsTeaChooseActivity extends BaseActivity implements ApiCallback, ApiCallback4 {
    /**
     * Keeps the simple class name by taking the text after the last dot, e.g. "a.b.C" gives "C".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp apiClient;
    private UserInfo userData;
    private ProgressDialog progressDialog;

    private String classId;//班級id
    private JSONObject dataJson;//頁面進入時帶入

    private StudentAdapter adapter;

    private AlleTextView titleText;

    private RecyclerView recyclerView;

    /**
     * Holds the views of one item_student row; binding uses photo, nameText and icon.
     */
    class StudentViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView photo;
        AlleTextView nameText;
        ImageView icon;
        LinearLayout layout;

        StudentViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.img_pic);
            nameText = itemView.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.tv_name);
            icon = itemView.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.img_icon);
            layout = itemView.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.layout);
        }
    }

    /**
     * Shows a fixed student list handed in at construction and kept by reference; the list must be
     * non-null because getItemCount reads its size.
     */
    public class StudentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        private List<StudentInfo> students;


        public StudentAdapter(Context context, List<StudentInfo> list) {
            inflater = LayoutInflater.from(context);
            students = list;
        }

        @Override
        public int getItemCount() {
            return students.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // onCreateViewHolder creates only StudentViewHolder, so this cast holds for every row.
            final StudentViewHolder viewHolder = (StudentViewHolder) holder;
            final StudentInfo student = students.get(position);
            // The getters' values are used under these local names as they stand: getGrade and
            // getClassNo are joined for the class-name lookup, and getSeatNo is printed before 號.
            Integer userId = student.getPic();
            String name = student.getGrade();
            String stdNo = student.getClassNo();
            String className = student.getSeatNo();
            String chiName = student.getName();
            // A gender of "1" gives 男 in #2085da; any other value, including "", gives 女 in
            // #f56b90; getGender must not return null.
            String gender = student.getGender().equals("1") ? "男" : "女";
            String genderColor = student.getGender().equals("1") ? "#2085da" : "#f56b90";
            // The lookup key is the two values joined with no separator, e.g. "A" and "B" give
            // "AB".
            String stdDisplay = ClassRepository.getInstance(IpointClsTeaChooseActivity.this).getClassName(name.concat(stdNo));
            String idno = student.getIdno();
            // The logged-in user's schno is used both to load the photo and as the top_schno
            // extra.
            String accountId = getUserData(IpointClsTeaChooseActivity.this).getSchno();
            AvatarLoader.showStdPhoto(viewHolder.photo, accountId, userId);
            //名字+性別
            String wholeStd = String.format("%s %s號 %s %s", stdDisplay, className, chiName, gender);
            SpannableString str = new SpannableString(wholeStd);

            // Bolds the first occurrence of chiName in the line, and the next span colours the
            // first occurrence of the gender character; an empty chiName yields an empty span at
            // index 0.
            str.setSpan(new StyleSpan(Typeface.BOLD), wholeStd.indexOf(chiName), wholeStd.indexOf(chiName) + chiName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            str.setSpan(new ForegroundColorSpan(Color.parseColor(genderColor)), wholeStd.indexOf(gender), wholeStd.indexOf(gender) + gender.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            viewHolder.nameText.setText(str);
            // The listener captures this row's values; dataJson is sent as a string, so it must be
            // non-null by the time the icon is tapped.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(IpointClsTeaChooseActivity.this, IpointAwdActivity.class);
                    intent.putExtra("data", getDataJson(IpointClsTeaChooseActivity.this).toString());
                    intent.putExtra("function", "gift");
                    intent.putExtra("permit_idno", idno);
                    intent.putExtra("idFromChoose", true);
                    intent.putExtra("top_name", chiName);
                    intent.putExtra("top_sub_name", String.format("%s %s號", stdDisplay, className));
                    intent.putExtra("top_account_role", "std");
                    intent.putExtra("top_schno", accountId);
                    intent.putExtra("top_userid", userId);
                    startActivity(intent);
                }
            };
            // Only the icon gets the listener; the shown code sets none on the rest of the row.
            viewHolder.icon.setOnClickListener(clickListener);
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            // attachToRoot is false so RecyclerView attaches the view itself, while layout params
            // still come from viewGroup.
            View view = inflater.inflate(tw.com.gartavan.app.scss12.schteaapp.R.layout.item_student, viewGroup, false);
            return new StudentViewHolder(view);
        }
    }

    /**
     * A missing or blank "data" extra gives an empty JSONObject; malformed JSON only prints the
     * stack trace and leaves dataJson at its earlier value, which is null on first run.
     */
    private void readIntentData() {
        Intent intent = getIntent();
        String dataStr = intent.getStringExtra("data");
        classId = intent.getStringExtra("classid");

        try {
            if (StringUtil.isBlank(dataStr)) {
                dataJson = new JSONObject();
            } else {
                dataJson = new JSONObject(dataStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * readIntentData must run before the classId check and findViews before titleText and
     * recyclerView are used, since both are set by those calls.
     */
    private void initData() {
        apiClient = SchoolApp.getInstance();
        userData = SessionManager.getInstance(this).getUserInfo();
        progressDialog = new ProgressDialog(this);
        readIntentData();
        findViews();
        initExtras();

        addTopFragment();
        titleText.setText("學生兌換");
        if (!StringUtil.isBlank(classId)) {
            // Splits classid after its first character, e.g. "A12" gives "A" and "12"; a
            // one-character classid gives "" as the second part.
            List<StudentInfo> students = StudentRepository.getInstance(this).getStudents(classId.substring(0, 1), classId.substring(1));
            adapter = new StudentAdapter(this, students);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * These static accessors let the adapter reach the fields through an explicit activity
     * instance.
     */
    static UserInfo getUserData(IpointClsTeaChooseActivity instance) {
        return instance.userData;
    }

    static JSONObject getDataJson(IpointClsTeaChooseActivity instance) {
        return instance.dataJson;
    }

    private void findViews() {
        recyclerView = findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.recyclerView);
        titleText = findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.tv_title);
    }

    private void initExtras() {
    }

    /**
     * Adds the top fragment when the container is empty, otherwise replaces the one already there,
     * such as one restored by the FragmentManager after recreation, so the container holds one
     * fragment.
     */
    private void addTopFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(tw.com.gartavan.app.scss12.schteaapp.R.id.modeltopLayout);
        if (fragment == null) {
            ft.add(tw.com.gartavan.app.scss12.schteaapp.R.id.modeltopLayout, FragmentFactory.createTopFragment("選擇學生", 0, ""));

            ft.commit();
        } else {
            ft.replace(tw.com.gartavan.app.scss12.schteaapp.R.id.modeltopLayout, FragmentFactory.createTopFragment("選擇學生", 0, ""));
            ft.commit();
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
    public void onFail(String apiName, String returnCode, JSONObject para) {
        Logger.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        progressDialog.dismiss();
        try {
            String tmp;
            if (para.has("message")) {
                tmp = para.getString("message");
            } else {
                tmp = getString(tw.com.gartavan.app.scss12.schteaapp.R.string.unkoown_error);
            }
            // Keeps the text after the first colon, e.g. "E1:Bad" gives "Bad"; with no colon
            // indexOf returns -1, so the whole message is kept.
            final String errorMsg = tmp.substring(tmp.indexOf(":") + 1);
            new AlertDialog
                    .Builder(this)
                    .setTitle(tw.com.gartavan.app.scss12.schteaapp.R.string.error)
                    .setMessage(errorMsg)
                    .setPositiveButton(tw.com.gartavan.app.scss12.schteaapp.R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            // Any exception while building the dialog is only printed; the progress dialog is
            // already dismissed at that point.
            e.printStackTrace();
        }
    }

    @Override
    public void onTopBarSecondaryAction() {

    }

    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extra, JSONArray para) {
        Logger.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        progressDialog.dismiss();
        switch (apiName) {
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initData, because findViews looks up views in it.
        setContentView(tw.com.gartavan.app.scss12.schteaapp.R.layout.activity_ipoint_par_apply_new);
        SchoolApp.getInstance().addActivity(this);
        initData();
    }

}
