/*
 * Lets the user pick students class by class and hands their ID numbers back to the calling
 * activity. On start it reads the students already chosen and an optional JSON filter from the
 * Intent. It then lays out one chip per visible class in two sections: the user's own classes and
 * all classes. Tapping a chip opens a dialog of that class's students, and confirming the dialog
 * merges the ticks into chosenStds and refreshes the chip's count. The confirm button returns
 * chosenStds as an array of idno strings with RESULT_OK.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.zhy.view.flowlayout.TagFlowLayout;
import com.zhy.view.flowlayout.TagAdapter;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import app.util.DrawableBuilder;

import data.ClassRepository;
import app.session.SessionManager;
import data.StudentRepository;

import com.zhy.view.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import model.ClassInfo;
import model.StudentInfo;
import model.UserInfo;

import base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class IpointGiveChooseStdActivity extends BaseActivity implements ApiCallback4 {
    /**
     * Keeps only the part after the last dot, so a class named x.y.IpointGiveChooseStdActivity
     * logs under "IpointGiveChooseStdActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private UserInfo userInfo;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private LinearLayout.LayoutParams itemLayoutParams;
    private AlleTextView tvMyClass, tvAllClass;
    private FlexboxLayout flex_myCls, flex_allCls;
    private CardView cv_confirm;

    private JSONObject jobCon;
    /**
     * The running selection across every class, filled from the Intent and edited only by dialog
     * confirms. Its insertion order becomes the order of the returned idno array.
     */
    private final List<StudentInfo> chosenStds = new ArrayList<>();
    /**
     * Ticks inside the dialog that is currently open. showStdDialog replaces it on every opening,
     * so cancelling a dialog leaves chosenStds untouched.
     */
    private List<StudentInfo> dialogSelectedStds = new ArrayList<>();
    /**
     * Students of the class whose dialog was opened most recently. The adapter, the check-all box
     * and the confirm handler all read it.
     */
    private List<StudentInfo> classStds = new ArrayList<>();
    private List<ClassInfo> myClsList = new ArrayList<>();
    private List<ClassInfo> allClsList = new ArrayList<>();
    /**
     * Holds only chips that were built without an exception; updateCounts searches this list by
     * class name.
     */
    private final List<LinearLayout> classLayoutList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_give_choose_std);
        SchoolApp.getInstance().addActivity(this);

        initData();
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    private void initData() {
        session = SchoolApp.getInstance();
        userInfo = SessionManager.getInstance(this).getUserInfo();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        // One params instance with half-margins on all four sides, shared by every student tag
        // that getView inflates.
        itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_half);
        itemLayoutParams.setMargins(margin, margin, margin, margin);
        // Must run before the chips are built, because addClassChips counts chosenStds and
        // isClassVisible reads jobCon.
        readIntentData();

        bindViews();
        setupConfirmButton();
        setupTopFragment();

        // 取得要顯示的班級列表
        myClsList = new ArrayList<>();
        for (String clsGradeKey : IpointHelper.myClassKeys) {
            ClassInfo cls = ClassRepository.getInstance(this).findByKey(clsGradeKey);
            if (cls != null) {
                myClsList.add(cls);
            }
        }

        // 額外班級
        for (String key : IpointHelper.extraClassKeys) {
            ClassInfo cls = ClassRepository.getInstance(this).findByKey(key);
            // The user's own classes come first, and extra keys are appended only when
            // List.contains finds no equal entry, so a class is listed once in this section.
            if (cls != null && !myClsList.contains(cls)) {
                myClsList.add(cls);
            }
        }

        // 所有班級
        allClsList = ClassRepository.getInstance(this).getAllClasses();
        // Only the my-class section is hidden when empty; the all-class section is always shown,
        // even with no chips.
        if (myClsList.size() == 0) {
            tvMyClass.setVisibility(View.GONE);
            flex_myCls.setVisibility(View.GONE);
        }
        Logger.log(tag, "myClsList = " + myClsList);
        Logger.log(tag, "allClsList = " + allClsList);
        // A class can appear in both sections, giving two chips with the same name; updateCounts
        // later refreshes both because it matches by name.
        addClassChips(flex_myCls, myClsList);
        addClassChips(flex_allCls, allClsList);
    }

    // 依條件將班級項目加入版面
    private void addClassChips(FlexboxLayout flexLayout, List<ClassInfo> clsList) {
        for (ClassInfo classInfo : clsList) {
            // Filtered-out classes get no chip at all, unlike the failure case below, which keeps
            // an invisible placeholder.
            if (!isClassVisible(classInfo)) {
                continue;
            }
            LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.item_class, null);
            CardView cv_item = itemLayout.findViewById(R.id.cardview);
            LinearLayout layout_id_name = itemLayout.findViewById(R.id.nameLayout);
            AlleTextView tv_id_name = itemLayout.findViewById(R.id.nameText);
            AlleTextView tv_count = itemLayout.findViewById(R.id.tv_count);

            DrawableBuilder.getInstance(this)
                    .colorPairHex("#00000000", "#30000000")
                    .cornerRadiusPx(8.0F)
                    .padding(8.0F, 8.0F, 8.0F, 8.0F)
                    .applyTo(layout_id_name);

            DrawableBuilder.getInstance(this)
                    .solidColorHex("#ddffffff")
                    .cornerRadiusPx(8.0F)
                    .padding(0.0F, 0.0F, 8.0F, 8.0F)
                    .applyTo(tv_count);

            try {
                String name = classInfo.getClassName();
                String key = classInfo.getClassId();
                String gradeCode = classInfo.getYear();
                // Grade codes a, b and c become 1, 2 and 3 here only to pick a color. Any other
                // code is used as is and must parse as an integer.
                String g = gradeCode.toLowerCase(Locale.ROOT);
                String gradeNo;
                // 年級代碼 a/b/c 轉成數字，其餘維持原值
                switch (g) {
                    case "a":
                        gradeNo = "1";
                        break;
                    case "b":
                        gradeNo = "2";
                        break;
                    case "c":
                        gradeNo = "3";
                        break;
                    default:
                        gradeNo = gradeCode;
                        break;
                }

                String[] themeColors = IpointHelper.themeColors;
                // The color index wraps with modulo, so with five theme colors grade "b" gives 2
                // and grade "7" gives 7 % 5 = 2. A non-numeric grade or a bad color string throws
                // and lands in the catch below.
                String hexcolor = themeColors[Integer.parseInt(gradeNo) % themeColors.length];
                cv_item.setCardBackgroundColor(Color.parseColor(hexcolor));
                tv_id_name.setText(name);

                // 如果已選學生有該班級就加上數字
                int count = 0;
                for (StudentInfo std : chosenStds) {
                    // A student counts toward this class when its grade followed by its class
                    // number equals the class id, so grade "1" with class "05" matches id "105".
                    String stdClsKey = String.format("%s%s", std.getGrade(), std.getClassNo());
                    if (stdClsKey.equals(key))
                        count++;
                }

                if (count > 0) {
                    tv_count.setVisibility(View.VISIBLE);
                    tv_count.setText(String.valueOf(count));
                    tv_count.setTextColor(Color.parseColor(hexcolor));
                } else {
                    tv_count.setVisibility(View.GONE);
                }

                // The click goes on the name layout's text. The dialog is keyed by class id, and
                // later count updates are keyed by name.
                tv_id_name.setOnClickListener(((view) -> showStdDialog(tv_count, key, name)));

                flexLayout.addView(itemLayout);
                classLayoutList.add(itemLayout);
            } catch (Exception ex) {
                // A failed chip is still added, but invisible, so it takes up its slot in the
                // flexbox. It is not put in classLayoutList.
                itemLayout.setVisibility(View.INVISIBLE);
                flexLayout.addView(itemLayout);
                ex.printStackTrace();
            }
        }
    }

    private void readIntentData() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        String[] stdIdnoArray;

        // Without the extra, nothing is preselected; idno values that the repository cannot find
        // are dropped, as are duplicates.
        if (intent.hasExtra("stdIdnoArray")) {
            stdIdnoArray = intent.getStringArrayExtra("stdIdnoArray");
        } else {
            stdIdnoArray = new String[0];
        }

        // 賦值已選擇的學生
        for (String idno : stdIdnoArray) {
            StudentInfo std = StudentRepository.getInstance(this).findByIdno(idno);
            if (std != null && !chosenStds.contains(std)) {
                chosenStds.add(std);
            }
        }

        try {
            // jsoup's isBlank is true for null, empty or whitespace-only text, so a missing "data"
            // extra gives an empty filter. A parse failure is only printed, and jobCon keeps its
            // previous value.
            if (StringUtil.isBlank(data)) {
                jobCon = new JSONObject();
            } else {
                jobCon = new JSONObject(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 創建標籤Flow Adapter
    private TagAdapter<StudentInfo> createStdAdapter(List<StudentInfo> stdList, CheckBox cbCheckAll) {
        // Sets the initial state by comparing sizes; a class with no students has 0 == 0 and opens
        // with check-all ticked.
        cbCheckAll.setChecked(dialogSelectedStds.size() == classStds.size());

        return new TagAdapter<StudentInfo>(stdList) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                // The position indexes stdList, which showStdDialog passes as classStds. Each tap
                // toggles membership instead of trusting the layout's own selection state.
                StudentInfo std = stdList.get(position);

                if (dialogSelectedStds.contains(std)) {
                    dialogSelectedStds.remove(std);
                } else {
                    dialogSelectedStds.add(std);
                }

                // The check-all box is kept in step after each tap. notifyDataChanged() then refreshes the tag
                // views so the colors follow dialogSelectedStds.
                cbCheckAll.setChecked(dialogSelectedStds.size() == classStds.size());
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout flowParentView, int i, StudentInfo item) {
                View view = inflater.inflate(R.layout.item_type1, flowParentView, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                ImageView img = view.findViewById(R.id.img);
                AlleTextView tv = view.findViewById(com.youth.banner.R.id.text);

                // Every tag reuses the shared itemLayoutParams set up in initData.
                layout.setLayoutParams(itemLayoutParams);
                // The label is seat number, the character 號 and the name, for example "5號"
                // followed by the student's name.
                tv.setText(String.format("%s號 %s", item.getSeatNo(), item.getName()));
                img.setVisibility(View.GONE);

                // The style is chosen from dialogSelectedStds on every redraw, which is why each
                // change to that list is followed by notifyDataChanged.
                if (dialogSelectedStds.contains(item)) {
                    tv.setTextColor(Color.parseColor("#ffffff"));
                    DrawableBuilder.getInstance(IpointGiveChooseStdActivity.this)
                            .solidColorHex("#329cc3")
                            .cornerRadiusPx(3.0F)
                            .strokeHex(1.0F, "#329cc3")
                            .padding(3.0F, 3.0F, 5.0F, 5.0F)
                            .applyTo(layout);
                } else {
                    tv.setTextColor(Color.parseColor("#a8a8a8"));
                    DrawableBuilder.getInstance(IpointGiveChooseStdActivity.this)
                            .solidColorHex("#ffffff")
                            .cornerRadiusPx(3.0F)
                            .strokeHex(1.0F, "#EEEEEE")
                            .padding(3.0F, 3.0F, 5.0F, 5.0F)
                            .applyTo(layout);
                }

                return view;
            }
        };
    }

    // 檢查班級是否顯示
    private boolean isClassVisible(ClassInfo item) {
        // optString returns an empty string for an absent key, so a filter without "grades" or
        // "classid" counts as no restriction.
        String condGrades = jobCon.optString("grades");
        String condClassId = jobCon.optString("classid");
        List<String> gradeList = new ArrayList<>();

        if (!StringUtil.isBlank(condGrades)) {// 年級限制
            Collections.addAll(gradeList, condGrades.split(","));
        }

        String g = item.getYear();
        String key = item.getClassId();

        // 沒有限制，直接顯示
        if (gradeList.size() == 0 && StringUtil.isBlank(condClassId))
            return true;

        // 年級限制
        if (gradeList.size() > 0) {
            // When a grade list exists, classid is ignored, and the grade code must match a list
            // entry exactly, with no trimming. For "a, b" the entry " b" never matches.
            // Senior-high grade codes A, B and C stand for grades 10, 11 and 12, as in the class list.
            switch (g.toLowerCase(Locale.ROOT)) {
                case "a": g = "10"; break;
                case "b": g = "11"; break;
                case "c": g = "12"; break;
            }
            return gradeList.contains(g);
        }

        // 單班級限制
        if (!StringUtil.isBlank(condClassId)) {
            // The class id must equal classid exactly; this branch is reached only when no grade
            // list was given.
            return condClassId.equals(key);
        }

        return false;
    }

    // 顯示選擇學生彈出視窗
    private void showStdDialog(AlleTextView view, String key, String name) {
        // 創建彈出視窗
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_choose_std, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        // 綁定views
        TextView tv_clsName = dialogView.findViewById(R.id.tv_classname);
        CheckBox cb_all = dialogView.findViewById(R.id.checkBox_all);
        TagFlowLayout tagflow = dialogView.findViewById(R.id.tagflow);
        CardView cv_cancel = dialogView.findViewById(R.id.cardview_cancel);
        CardView cv_confirm = dialogView.findViewById(R.id.cardview_confirm);

        tv_clsName.setText(name);
        // Each dialog starts from a fresh list and is then seeded from chosenStds, so earlier
        // unconfirmed ticks are discarded.
        dialogSelectedStds = new ArrayList<>();

        if (!StringUtil.isBlank(key)) {
            // The key is split as one grade character plus the rest, so "105" queries grade "1",
            // class "05". A grade longer than one character would be split differently.
            String grade = key.substring(0, 1);
            String cls = key.substring(1);
            classStds = StudentRepository.getInstance(this).getStudents(grade, cls);

            // 賦值已選擇的學生
            for (StudentInfo std : chosenStds) {
                // Pre-ticks students of this class who are already chosen, relying on StudentInfo
                // equality through List.contains.
                if (classStds.contains(std))
                    dialogSelectedStds.add(std);
            }

            tagflow.setAdapter(createStdAdapter(classStds, cb_all));

            // 全選事件
            cb_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ticking adds every missing classmate. Unticking removes every classmate,
                    // including any that were pre-ticked from chosenStds.
                    if (cb_all.isChecked()) {
                        for (StudentInfo s : classStds) {
                            if (!dialogSelectedStds.contains(s)) {
                                dialogSelectedStds.add(s);
                            }
                        }
                    } else {
                        for (StudentInfo s : classStds) {
                            dialogSelectedStds.remove(s);
                        }
                    }

                    tagflow.getAdapter().notifyDataChanged();
                }
            });

            // 取消
            cv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // 確定
            cv_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // 本班取消勾選的學生從已選名單移除
                    for (StudentInfo s : classStds) {
                        if (!dialogSelectedStds.contains(s)) {
                            chosenStds.remove(s);
                        }
                    }

                    // New ticks are appended after the existing entries, keeping the earlier order
                    // of chosenStds.
                    for (StudentInfo s : dialogSelectedStds) {
                        if (!chosenStds.contains(s)) {
                            chosenStds.add(s);
                        }
                    }

                    // The count shown is the size of this class's confirmed selection; a count of
                    // zero hides the badge.
                    updateCounts(name, dialogSelectedStds.size());
                }
            });

            dialog.show();
        } else {
            // A blank class id opens no dialog and only clears classStds.
            classStds = new ArrayList<>();
        }
    }

    /**
     * Matches chips by their visible text, so every chip with this name is updated, in both
     * sections. Chips dropped from classLayoutList are skipped.
     */
    private void updateCounts(String name, int count) {
        for (LinearLayout layout : classLayoutList) {
            TextView tv_clsName = layout.findViewById(R.id.nameText);
            AlleTextView tv_count = layout.findViewById(R.id.tv_count);

            if (tv_clsName.getText().toString().equals(name)) {
                if (count > 0) {
                    tv_count.setText(String.valueOf(count));
                    tv_count.setVisibility(View.VISIBLE);
                } else {
                    tv_count.setVisibility(View.GONE);
                }
            }
        }
    }

    private void bindViews() {
        tvMyClass = findViewById(R.id.tv_my_cls);
        flex_myCls = findViewById(R.id.flexbox1);
        tvAllClass = findViewById(R.id.tv_all_cls);
        flex_allCls = findViewById(R.id.flexbox2);
        cv_confirm = findViewById(R.id.cardview_confirm);
    }

    private void setupConfirmButton() {
        cv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the array in chosenStds order from each student's idno.
                String[] stdIdnoArray = new String[chosenStds.size()];
                for (int i = 0; i < chosenStds.size(); i++) {
                    stdIdnoArray[i] = chosenStds.get(i).getIdno();
                }

                Intent intent = new Intent();
                intent.putExtra("stdIdnoArray", stdIdnoArray);
                // The result is set before finishing. Leaving through onTopBarBack alone never
                // calls setResult, so the caller receives RESULT_CANCELED.
                setResult(RESULT_OK, intent);
                onTopBarBack();
            }
        });
    }

    private void setupTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Adds the top bar on first creation and replaces an existing one otherwise, so a restored
        // fragment in that container is swapped for a new instance.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, FragmentFactory.newInstance("選擇學生", 4));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, FragmentFactory.newInstance("選擇學生", 4));
            transaction.commit();
        }
    }

    /**
     * This screen has no primary top-bar action; confirming is done through cv_confirm instead.
     */
    @Override
    public void onTopBarAction() {
    }

    /**
     * There is no secondary top-bar action either; the callback is left empty on purpose.
     */
    @Override
    public void onTopBarSecondaryAction() {
    }
}
