/*
 * Shows a school's classes as a grid grouped by year and opens the class search screen for the
 * class, or search word, the user picks. setupData reads the JSON "data" extra into intentData,
 * which is passed on unchanged to every screen opened from here. A teacher without "is_manage"
 * skips the grid and goes straight to the search screen for their own class. All other users get
 * buildClassList, which fills classList and calls refreshList. The field listType picks the list
 * that refreshList shows, the row type the adapter builds, and what onTopBarBack does.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import data.ClassRepository;
import app.session.SessionManager;
import data.StudentRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import model.ClassInfo;
import model.StudentInfo;
import model.UserInfo;

import base.BaseActivity;

import app.util.DisplayUtils;
import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.rew_pun.RewPunMainActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.AvatarLoader;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.ApiCallback;

public class IpointClassListActivity extends BaseActivity implements ApiCallback, ApiCallback4 {

    /**
     * Simple class name for log tags: the text after the last dot of the full name, or the whole
     * name when it has no dot.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private RecyclerView recyclerView;
    private IpointClassListActivity.ClassListAdapter adapter;

    private LayoutInflater inflater;
    private SchoolApp apiClient;
    private UserInfo userInfo;
    private FragmentFactory topFragment;
    /**
     * Parsed "data" extra; its opt* reads supply the title, the grade filter and the manage flag.
     */
    private JSONObject intentData;
    /**
     * Number of grid columns in class mode, set by buildClassList before refreshList uses it.
     */
    private int columnCount;

    /**
     * Mode shared by refreshList, the adapter and onTopBarBack: "cls" for classes, "std" for
     * students, "year" for years. The empty start value matches no mode.
     */
    private String listType = "";
    /**
     * Points at whichever list the current mode shows; the adapter reads its size and rows
     * straight from this field.
     */
    private List<JSONObject> displayList = new ArrayList<>();
    private final List<JSONObject> yearList = new ArrayList<>();
    private List<JSONObject> classList = new ArrayList<>();
    private List<JSONObject> stdList = new ArrayList<>();

    LinearLayout searchLayout;
    EditText searchEdit;
    CardView searchBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = SchoolApp.getInstance();
        apiClient.addActivity(this);
        setContentView(R.layout.models_ipoint_class_list);
        setupData();

    }

    /**
     * Runs once from onCreate and picks between sending a teacher to their class and building the
     * class grid.
     */
    private void setupData() {
        userInfo = SessionManager.getInstance(this).getCurrentUser();
        inflater = LayoutInflater.from(this);
        adapter = new IpointClassListActivity.ClassListAdapter(this);


        // A missing or blank extra gives an empty JSONObject, so later opt* reads return their
        // defaults.
        String data = getIntent().getStringExtra("data");
        if (StringUtil.isBlank(data))
            intentData = new JSONObject();
        else {
            try {
                intentData = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The top fragment has to be shown before bindViews. listType stays "" until
        // buildClassList runs, so on the teacher path onTopBarBack does nothing.
        showTopFragment(intentData.optString("activity_name"));
        bindViews();
        setupSearchStyle();
        bindSearchClick();

        // Only a teacher without the "is_manage" flag goes straight to one class; everyone else
        // gets the full grid.
        if(IpointHelper.isTeacher() && !intentData.optBoolean("is_manage")){
            //老師登入且權限未開
            //以使用者id找任教班級並取得班級id帶入第二層

            String userid = userInfo.getUserId();
            // Assumes the user id is numeric and that getTeacherClass returns an object. A
            // non-numeric id makes parseInt throw NumberFormatException here.
            String classid = ClassRepository.getInstance(this).getTeacherClass(Integer.parseInt(userid)).getClassId();
            Logger.debug(logTag, "userid = " + userid);
            Logger.debug(logTag, "classid = " + classid);
            if (!StringUtil.isBlank(classid)) {
                Intent intent;
                intent = new Intent(this, IpointClassSearchActivity.class);
                intent.putExtra("function", "saerch");
                intent.putExtra("data", intentData.toString());
                intent.putExtra("classid", classid);
                startActivity(intent);
                // Finishing here removes this screen from the back stack, so leaving the search
                // screen does not return to this screen.
                finish();
            }else {
                // With no class found, confirming the dialog closes this screen without showing
                // the grid.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage("查無教師的班級")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        }else {
            buildClassList();
        }
    }

    /**
     * Gives the search box a light grey rounded background with small padding.
     */
    private void setupSearchStyle(){
        DrawableBuilder.getInstance(this)
                .solidColorHex("#eeeeee")
                .cornerRadiusPx(4)
                .padding(4, 4, 4, 4)
                .applyTo(searchEdit);
    }

    /**
     * Builds classList in repository order and pads it with blank cells so that each year starts
     * on a new grid row.
     */
    private void buildClassList() {
        listType = "cls";
        List<ClassInfo> data = ClassRepository.getInstance(this).getAllClasses();
        classList = new ArrayList<>();

        // Inflates one sample item holding a sample class name to measure how wide a grid cell
        // needs to be.
        View view = LayoutInflater.from(this).inflate(R.layout.models_std_basic_list_item, null, false);
        AlleTextView test = view.findViewById(R.id.nameText);
        test.setText(" 一年一班 ");
        int itemWidth = DisplayUtils.measureWidth(this, view);
        // Integer division rounds down; for example, a 1080 px screen and 250 px cells give 4
        // columns.
        columnCount = apiClient.getScreenWidth() / itemWidth;

        String grades = intentData.optString("grades");

        String lastYear = "";
        for (int i = 0; i < data.size(); i++) {
            try {
                ClassInfo classInfo = data.get(i);
                String year = classInfo.getYear();
                // Padding happens on every change of year, before the filter check, so a year
                // whose classes are all filtered out still closes off the row before it.
                if (!year.equals(lastYear)) {
                    lastYear = year;
                    // Adds empty objects until the size is a multiple of columnCount; with 4
                    // columns and 6 classes, two blanks bring the size to 8. For the first year
                    // the size is 0 and nothing is added.
                    while (classList.size() % columnCount != 0)
                        classList.add(new JSONObject());
                }
                // Classes that fail the grade filter are left out, but they still count as a
                // change of year above.
                if (matchesGradeFilter(grades, year)) {
                    JSONObject object = new JSONObject();
                    object.put("year", year);
                    object.put("classid", classInfo.getClassId());
                    object.put("title", classInfo.getClassName());
                    classList.add(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        refreshList();
    }

    /**
     * Checks whether a class year passes the comma-separated grades filter. An empty filter lets
     * every year through.
     */
    private boolean matchesGradeFilter(String grades, String year) {
        if (grades.isEmpty()) return true;
        switch (year) {
            case "1":
            case "2":
            case "3":
            case "4":
            case "5":
            case "6":
            case "7":
            case "8":
            case "9":
                // Years "1" to "9" must be one of the comma-separated grades.
                return Arrays.asList(grades.split(",")).contains(year);
            // Letters A, B and C stand for grades 10, 11 and 12. They use a substring check, so
            // grades "1,3,10" let "A" through.
            case "A":
            case "a":
                return grades.contains("10");
            case "B":
            case "b":
                return grades.contains("11");
            case "C":
            case "c":
                return grades.contains("12");
            // Any other year value is kept whatever the filter says.
            default:
                return true;
        }
    }

    /**
     * Finds the list and search views and attaches the adapter. The layout manager is set later,
     * by refreshList.
     */
    private void bindViews() {
        recyclerView = findViewById(R.id.listRecycle);

        searchLayout = findViewById(R.id.searchLayout);
        searchEdit = findViewById(R.id.searchEdit);
        searchBtn = findViewById(R.id.searchBtn);

        recyclerView.setAdapter(adapter);
    }

    /**
     * Points displayList at the list for the current mode, sets a layout manager for it, and
     * redraws.
     */
    private void refreshList() {
        switch (listType) {
            case "year":
                displayList = yearList;
                break;
            case "cls":
                displayList = classList;
                // A new grid manager is set on each refresh so that the column count follows the
                // last measured value.
                recyclerView.setLayoutManager(new GridLayoutManager(this, columnCount));
                break;
            case "std":
                displayList = stdList;
                recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
                break;
        }
        Logger.debug(logTag, "list = " + displayList);
        adapter.notifyDataSetChanged();
    }

    /**
     * The search button opens the search screen with the typed word and intentData but no class
     * id. This screen stays open underneath.
     */
    private void bindSearchClick() {

        //搜尋
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent search = new Intent(IpointClassListActivity.this, IpointClassSearchActivity.class);
                search.putExtra("function", "saerch");
                search.putExtra("data", intentData.toString());
                search.putExtra("search_word", searchEdit.getText().toString());
                startActivity(search);
            }
        });
    }

    /**
     * Both branches create a new top fragment; the first call adds it to the empty container and
     * later calls replace it.
     */
    private void showTopFragment(String title) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            topFragment = FragmentFactory.newInstance(title, 115);
            ft.add(R.id.modeltopLayout, topFragment);
            ft.commit();
        } else {
            topFragment = FragmentFactory.newInstance(title, 115);
            ft.replace(R.id.modeltopLayout, topFragment);
            ft.commit();
        }
    }

    /**
     * In student mode, back returns to the class grid; in class mode it closes the screen. Any
     * other mode ignores it.
     */
    @Override
    public void onTopBarBack() {
        if (listType.equals("cls")) {
            finish();
        } else if (listType.equals("std")) {
            listType = "cls";
            refreshList();
        }
    }

    @Override
    public void onTopBarAction() {

    }

    /**
     * Shows the failure message from para, or a generic error text, in an error dialog. Any
     * exception while doing so is only printed.
     */
    @Override
    public void onFail(String apiName, String returnCode, JSONObject para) {
        Logger.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        try {
            String message;
            if (para.has("message")) {
                message = para.getString("message");
            } else message = getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "E01:Not found" becomes "Not found"; with
            // no colon indexOf gives -1 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One adapter draws both class cells and student rows, reading the outer displayList, listType
     * and intentData.
     */
    class ClassListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int TYPE_CLASS = 0, TYPE_STUDENT = 1;
        private final LayoutInflater inflater;
        private final Context context;

        public ClassListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return displayList.size();
        }

        /**
         * The type depends only on listType, not on the position, so every row shares one type. A
         * change of mode plus notifyDataSetChanged makes new holders of the other kind.
         */
        @Override
        public int getItemViewType(int position) {
            if (listType.equals("cls")) return TYPE_CLASS;
            else return TYPE_STUDENT;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject object = displayList.get(position);
            int viewType = getItemViewType(position);

            // Class entries and student entries both keep their display text under "title".
            String data = object.optString("title");

            try {
                if (viewType == TYPE_CLASS) {
                    IpointClassListActivity.ClassListAdapter.ClassViewHolder vh = (IpointClassListActivity.ClassListAdapter.ClassViewHolder) holder;
                    // Blank padding cells have no "year", so they read "0", count as even and get
                    // the grey style.
                    String yearText =  object.optString("year", "0");
                    String gradeNumber;
                    // Letter years map to 1, 2 and 3 so that their parity can pick the cell colour
                    // like numeric years.
                    switch (yearText.toLowerCase(Locale.ROOT)) {
                        case "a":
                            gradeNumber = "1";
                            break;
                        case "b":
                            gradeNumber = "2";
                            break;
                        case "c":
                            gradeNumber = "3";
                            break;
                        default:
                            gradeNumber = yearText;
                    }
                    final String classID = object.optString("classid");
                    vh.nameText.setText(data);

                    // Padding cells have no class id, so their text is hidden but they still take
                    // up their grid slot.
                    if (StringUtil.isBlank(classID)) vh.nameText.setVisibility(View.INVISIBLE);
                    else vh.nameText.setVisibility(View.VISIBLE);
                    // Even grades get grey and odd grades get blue, so neighbouring years
                    // alternate colour; for example, year "2" is grey and year "A" (as 1) is blue.
                    if((Integer.parseInt(gradeNumber)%2) == 0){
                        DrawableBuilder.getInstance(IpointClassListActivity.this)
                                .colorPairHex("#F3F3F3", "#BDBDBD")
                                .cornerRadiusPx(5)
                                .padding(8, 8, 3, 3)
                                .applyTo(vh.nameText);
                    }else {
                        DrawableBuilder.getInstance(IpointClassListActivity.this)
                                .colorPairHex("#DEF1FC","#1565c0")
                                .cornerRadiusPx(5)
                                .padding(8, 8, 3, 3)
                                .applyTo(vh.nameText);
                    }
                    vh.textLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap on a padding cell does nothing, because it has no class id.
                            if (!StringUtil.isBlank(classID)) {
                                Intent intent;
                                intent = new Intent(IpointClassListActivity.this, IpointClassSearchActivity.class);
                                intent.putExtra("function", "saerch");
                                intent.putExtra("data", intentData.toString());
                                intent.putExtra("classid", classID);
                                startActivity(intent);
                            }
                        }
                    });
                } else if (viewType == TYPE_STUDENT) {
                    // The gender text is cleared first because recycled holders may still show the
                    // previous student's text.
                    IpointClassListActivity.ClassListAdapter.StudentViewHolder vh = (IpointClassListActivity.ClassListAdapter.StudentViewHolder) holder;
                    vh.genderText.setText("");
                    final int stdId = object.optInt("stdid");

                    DrawableBuilder.getInstance(IpointClassListActivity.this)
                            .cornerRadiusPx(3)
                            .strokeHex(1,"#f7931e")
                            .padding(0, 0, 3, 3)
                            .applyTo(vh.accText);

                    // Row details come from the local student store by the row's "stdid"; a
                    // missing "stdid" reads as 0.
                    StudentInfo stdInfo = StudentRepository.getInstance(IpointClassListActivity.this).getStudent(stdId);
                    if (stdInfo != null) {
                        // Grade and class number are joined to form the key used to look up the
                        // class display name.
                        String stdClass = stdInfo.getGrade().concat(stdInfo.getClassNo());
                        stdClass = ClassRepository.getInstance(IpointClassListActivity.this).getClassName(stdClass);
                        AvatarLoader.showStdPhoto(vh.avatarImg, userInfo.getSchno(), stdId);
                        vh.nameText.setText(String.format("%s %s", stdClass, data));
                        // A gender of "1" shows as male in blue; any other value shows as female
                        // in pink.
                        if (stdInfo.getGender().equals("1")) {
                            vh.genderText.setText(" 男");
                            vh.genderText.setTextColor(Color.parseColor("#4c7fe0"));
                        }
                        else {
                            vh.genderText.setText(" 女");
                            vh.genderText.setTextColor(Color.parseColor("#ff769b"));
                        }
                    } else {
                        vh.avatarImg.setImageResource(R.drawable.icon_account_default);
                        vh.nameText.setText("");
                    }

                    // A tap on a student opens the reward and punishment screen with the student
                    // id as an int extra.
                    vh.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent myIntent = new Intent(IpointClassListActivity.this, RewPunMainActivity.class);
                            myIntent.putExtra("stdid", stdId);
                            startActivity(myIntent);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Class cells and student rows use different item layouts, chosen by the view type
            // from getItemViewType.
            if (viewType == TYPE_CLASS) {
                View view = this.inflater.inflate(R.layout.models_std_basic_list_item, parent, false);
                return new IpointClassListActivity.ClassListAdapter.ClassViewHolder(view);
            } else {
                View view = this.inflater.inflate(R.layout.activity_std_basic_list_search_item, parent, false);
                return new IpointClassListActivity.ClassListAdapter.StudentViewHolder(view);
            }
        }

        class ClassViewHolder extends RecyclerView.ViewHolder {

            AlleTextView nameText;
            RelativeLayout textLayout;

            ClassViewHolder(View itemView) {
                super(itemView);

                nameText = itemView.findViewById(R.id.nameText);
                textLayout = itemView.findViewById(R.id.textLayout);
            }
        }

        class StudentViewHolder extends RecyclerView.ViewHolder {

            RoundedImageView avatarImg;
            ImageView extraImg;
            AlleTextView nameText, accText;
            AlleTextView genderText;
            ImageView rightImg;
            LinearLayout itemLayout;

            StudentViewHolder(View itemView) {
                super(itemView);

                itemLayout = itemView.findViewById(R.id.search_itemLayout1);
                nameText = itemView.findViewById(R.id.search_itemText1);
                genderText = itemView.findViewById(R.id.search_itemText2);

                avatarImg = itemView.findViewById(R.id.search_itemImg1);
                extraImg = itemView.findViewById(R.id.search_itemImg2);

                accText = itemView.findViewById(R.id.tv_acc);
                rightImg = itemView.findViewById(R.id.img_right);

                // Student rows always hide the extra image and show the right-hand image.
                extraImg.setVisibility(View.GONE);
                rightImg.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Only logs the result; the "data" case takes no action.
     */
    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject para, JSONArray object) {
        Logger.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + object);
        switch (apiName) {
            case "data":

                break;
        }
    }

    /**
     * The secondary top-bar action toggles the search bar and focuses the input when it appears.
     */
    @Override
    public void onTopBarSecondaryAction() {
        if (searchLayout.getVisibility() == View.VISIBLE) searchLayout.setVisibility(View.GONE);
        else {
            searchLayout.setVisibility(View.VISIBLE);
            searchEdit.requestFocus();
        }
    }

    /**
     * The first back-key event goes to onTopBarBack and is consumed; repeated events from a held
     * key fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onTopBarBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
