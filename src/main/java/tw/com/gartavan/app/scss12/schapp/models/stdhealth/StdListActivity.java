/*
 * Lists the students of the class stored in the session and opens a student's health record when a
 * row is tapped. initViews sets up the top bar and the RecyclerView, then, if SessionManager has a
 * ClassInfo, loads that class's students from StudentRepository into StudentAdapter. The inner
 * adapter reads the activity's dataManager to load photos and the activity's launching intent to
 * choose which record screen to start.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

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
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.session.SessionManager;
import data.StudentRepository;

import java.util.List;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.SchoolApp;

import model.ClassInfo;
import model.StudentInfo;
import model.UserInfo;

import base.BaseActivity;

import app.util.HealthUtils;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.AvatarLoader;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class StdListActivity extends BaseActivity implements ApiCallback4 {
    private SchoolApp session;
    private UserInfo dataManager;

    private RecyclerView recyclerView;
    private StudentAdapter adapter;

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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_std_list);
        session = SchoolApp.getInstance();
        session.addActivity(StdListActivity.this);

        initViews();
    }

    private void initViews() {
        session = SchoolApp.getInstance();
        dataManager = SessionManager.getInstance(this).getUserInfo();
        recyclerView = findViewById(R.id.recyclerView);

        setupTopFragment();
        // The adapter is attached before any data is set; getItemCount treats the null list as
        // empty, so the list starts blank.
        adapter = new StudentAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        ClassInfo temp = SessionManager.getInstance(this).getClassInfo(this);
        // Without class info in the session, no students are loaded and the list stays empty.
        if (temp != null) {
            // The class code is split into its first character and the remainder
            List<StudentInfo> students = StudentRepository.getInstance(StdListActivity.this).getStudents(temp.getClassCode().substring(0, 1), temp.getClassCode().substring(1));
            adapter.setStudents(students);
        }
    }

    private void setupTopFragment() {
        try {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment modeltopFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
            // Passes true, while the health Q&A screen passes false for its own title.
            String title = HealthUtils.getInstance().getModuleTitle(this, true);

            // Adds the top bar when the container is empty and replaces the existing one
            // otherwise, so the container never holds two.
            if (modeltopFragment == null) {
                fragmentTransaction.add(R.id.modeltopLayout, FragmentFactory.newInstance(title, 4));
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, FragmentFactory.newInstance(title, 4));
                fragmentTransaction.commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A non-static inner class, so binding can reach dataManager and getIntent() of the enclosing
     * activity.
     */
    public class StudentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<StudentInfo> students;

        public StudentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Keeps the given list itself rather than a copy, then rebinds every row; passing null is
         * allowed and shows an empty list.
         */
        public void setStudents(List<StudentInfo> students) {
            this.students = students;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return (students == null) ? 0 : students.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                     final int position) {
            final StudentViewHolder holder1 = (StudentViewHolder) holder;
            final StudentInfo info = students.get(position);

            final int ciid = info.getStdId();
            final String studentId = info.getSeatNo();
            final String stdName = info.getName();
            final String pid = info.getPid();
            // A gender value of "1" picks the first label and the blue color; any other value
            // picks the second label and the pink color.
            String stdGender = (info.getGender().equals("1")) ? "男" : "女";
            String colorString = (info.getGender().equals("1"))
                    ? "#2085da" : "#f56b90";

            // The photo is looked up by the user's school number and the student's id.
            AvatarLoader.showStdPhoto(
                    holder1.picture, dataManager.getSchoolNo(),
                    ciid);

            // For seat "7" and name "Amy" the text is "7號 Amy " plus the gender label; the name
            // spans indexes 3 to 6 and the label starts at 7.
            String content = String.format("%s號 %s %s", studentId, stdName, stdGender);

            SpannableString spannable = new SpannableString(content);
            // Bolds the first occurrence of the name in the text.
            spannable.setSpan(
                    new StyleSpan(Typeface.BOLD), content.indexOf(stdName),
                    content.indexOf(stdName) + stdName.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            // lastIndexOf finds the trailing gender label even when the same character also
            // appears earlier in the seat number or name.
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor(colorString)),
                    content.lastIndexOf(stdGender),
                    content.lastIndexOf(stdGender) + stdGender.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            holder1.nameView.setText(spannable);
            // The listener is set on every bind, so a recycled row always opens the student
            // currently shown in it.
            holder1.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("pid", pid);
                    // The record screen is told not to show its web health view.
                    intent.putExtra("showWebHealth", false);
                    // The "is_old" extra on the intent that started this list, false when absent,
                    // picks the record activity from the stdhealth_old package instead of the one
                    // in this package.
                    if (getIntent().getBooleanExtra("is_old", false)) {
                        intent.setClass(
                                StdListActivity.this,
                                tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.StdRecordActivity.class
                        );
                    } else {
                        intent.setClass(
                                StdListActivity.this,
                                StdRecordActivity.class
                        );
                    }
                    startActivity(intent);
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int viewType) {
            // Inflated against the RecyclerView parent but not attached, so the row keeps its
            // layout params and RecyclerView adds it itself.
            View view = inflater.inflate(
                    R.layout.item_student, parent, false);
            return new StudentViewHolder(view);
        }

        class StudentViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            RoundedImageView picture;
            AlleTextView nameView;

            StudentViewHolder(View itemView) {
                super(itemView);
                itemLayout = (LinearLayout) itemView.findViewById(R.id.layout);
                picture = (RoundedImageView) itemView.findViewById(R.id.img_pic);
                nameView = (AlleTextView) itemView.findViewById(R.id.tv_name);
            }
        }
    }
}
