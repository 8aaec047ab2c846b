/*
 * Shows the details of one lesson and the action buttons that fit the viewing mode passed in the
 * intent. onCreate builds the LessonController, reads the map setting and the current user, then
 * runs initPage, which reads the intent and builds the top bar, views, clicks, footer tab and
 * content. refreshView finds the lesson by id in the app's shared service list and fills the
 * labels; it then sets which buttons show from the sign-up status, eligibility and mode. Each
 * button click becomes a short action code that handleAction turns into a maps intent, calendar
 * entry, meal dialog, favorite change, sign-in screen or sign-count request.
 */
package tw.com.gartavan.app.scss12.schapp.models.c_lesson;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppSettings;
import app.core.FunctionTabFragment;

import data.CourseRepository;
import data.FavoriteManager;
import data.PreferenceHelper;
import data.SchoolCache;
import app.session.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.core.TabListener;
import app.core.ApiResultHandler;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;

import app.net.ApiClient;

import app.util.DateUtil;
import app.util.DialogHelper;

import model.LessonItem;
import model.UserInfo;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callback.UploadResultHandler;

import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroPushMessageActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class C_lesson_DetailActivity extends BaseActivity implements UploadResultHandler, TabListener {
    /**
     * Class name after the last dot, used as the log tag in onSuccess; for example
     * "a.b.C_lesson_DetailActivity" gives "C_lesson_DetailActivity".
     */
    private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp app;

    private DialogHelper mDH;
    private ProgressDialog mProgressDialog;
    private ApiResultHandler resultHandler;

    /**
     * Set once in onCreate from lesson.isMapEnabled(); the "M" action opens the maps app only when
     * this is true.
     */
    private boolean ismap;
    /**
     * Created in onCreate before initPage, because setupTopBar reads its titles and refreshView
     * and handleAction call it. If its constructor throws, initPage is skipped and the page stays
     * unbuilt.
     */
    private LessonController lesson;

    /**
     * Replaced by app.services on every refreshView, so it reflects the shared list at the time of
     * the last refresh.
     */
    private List<AppSettings> asgList = new ArrayList<>();
    /**
     * The lesson on screen, picked by id in refreshView. A later refresh that finds no match
     * leaves the earlier value in place, because the loop assigns only on a match.
     */
    private AppSettings asg;
    private UserInfo user;
    /**
     * Viewing mode read from the "types" extra. refreshView branches on 0 to 4, the "E" action on
     * 0 and 1, the top bar uses it as an index into lesson.titles, and the footer tab and sign-in
     * screen receive it.
     */
    private Integer types;
    private Integer lessonId;

    /**
     * One builder shared by both meal dialogs; each use sets the title and items again before
     * show, so the last setup wins.
     */
    private AlertDialog.Builder adb;
    private RelativeLayout editLayout, signinLayout, signupLayout, followLayout, mapLayout, calendarLayout, notificationLayout;

    private AlleTextView lessonNameText, newNoText, areaText, handleNameText, courseText, purposeText, professorNameText, targetUnitText;
    private AlleTextView signDateText, lessonDateText, lessonHourText, enrollNumText, lessonPlaceText, foodText, signupText, followText;
    private ImageView followImg, signupImg;
    private LinearLayout enrollNumLayout;

    /**
     * Hides the soft keyboard of whichever view has focus; with no focused view or no input
     * service it does nothing. Called after the sign-count request is sent.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Built in setupAnimation: scales both axes from 0 to full size over 500 ms, with repeat count
     * 1, so it plays twice.
     */
    private Animation scaleAnimation;

    /**
     * Runs the action for a short code set by bindClicks; codes without a case fall to default and
     * do nothing.
     */
    private void handleAction(String action) {
        switch (action) {
            case "M":

                if (ismap) {
                    // An empty place shows a toast instead of opening a map with nothing to search
                    // for.
                    if (asg.place.equals("")) {
                        Toast.makeText(this, R.string.c_lesson_this_center_no_address, Toast.LENGTH_SHORT).show();
                    } else {
                        // Builds a geo URI that searches for the place text; for example a place
                        // of "Hall A" gives "geo:0,0?q=Hall A".
                        Uri gmmIntentUri = Uri.parse(String.format(
                                "geo:0,0?q=%s", asg.place
                        ));

                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // Limits the intent to the Google Maps app. The resolveActivity check
                        // means that if that app is not installed, nothing starts instead of
                        // throwing ActivityNotFoundException.
                        mapIntent.setPackage("com.google.android.apps.maps");
                        if (mapIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(mapIntent);
                        }
                    }
                } else {
                    ApiResultHandler resultHandler = new ApiResultHandler(this);
                }
                break;
            case "C":
                // Calendar handling is left to the controller, which gets the whole lesson record.
                lesson.addToCalendar(asg);
                break;
            case "N":
                // Opens the push-message screen with an empty bundle, so it gets no lesson data.
                Intent i2 = new Intent(this, QualaTroPushMessageActivity.class);
                Bundle bundle = new Bundle();
                i2.putExtras(bundle);
                this.startActivity(i2);
                break;
            case "SU":
                // Meal type "0" means a meal choice is asked before signing up; a signed-up
                // course cancels. Vegetarian "0" switches to the second option array, and the
                // chosen index is what `saveFood` receives.
                if ("0".equals(asg.mealType) && !lesson.isSignedUp(asg)) {
                    String[] sarray = getResources().getStringArray(R.array.c_lesson_all_array);
                    if ("0".equals(asg.vegetarian))
                        sarray = getResources().getStringArray(R.array.c_lesson_all_array2);
                    final String[] array = sarray;

                    adb.setTitle(R.string.c_lesson_select_food_type);
                    final AppSettings current = asg;
                    // Index 0 is preselected. Tapping any item saves at once and closes the
                    // dialog, since there is no confirm button.
                    adb.setSingleChoiceItems(array, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which >= 0) {
                                try {
                                    lesson.saveFood(current, which);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        }
                    });
                    adb.show();
                } else {
                    // All other cases go straight to lesson.signUp, including meal types other
                    // than "0".
                    lesson.signUp(asg);
                }
                break;
            case "SI":
                // The sign-in screen gets the lesson id and the current mode as the "id" and
                // "types" extras.
                Intent i3 = new Intent(this, C_lesson_SigninActivity.class);
                Bundle bundle2 = new Bundle();
                bundle2.putInt("id", asg.id);
                bundle2.putInt("types", types);
                i3.putExtras(bundle2);
                this.startActivity(i3);
                break;
            case "F":
                //新增最愛項目。
                FavoriteManager.getInstance(this).addFavorite(user, asg);
                // The favorites are read again from FavoriteManager and pushed to the app.
                // refreshView then switches the follow label and icon, and the footer tab is
                // rebuilt against the same app object.
                app.setFavorites(FavoriteManager.getInstance(this).getFavorites(user.getId()));
                this.refreshView();
                showFunctionTab();
                break;
            case "DF":
                // Removal is keyed by the user id and the lesson id, then the same re-read,
                // rebuild and refresh follow as for adding.
                FavoriteManager.getInstance(this).removeFavorite(user.getId(), asg.id);
                app.setFavorites(FavoriteManager.getInstance(this).getFavorites(user.getId()));
                showFunctionTab();
                this.refreshView();
                break;
            case "SD":
                // Passes the whole lesson to the controller's details view.
                lesson.showDetails(asg);
                break;
            case "E":
                if (types == 0) { //修改簽到人數
                    // A missing sign count is shown as 0 in the prompt.
                    int signum = asg.signNums != null ? asg.signNums : 0;
                    try {
                        // A single-line numeric field with a Done action, so only digits can be
                        // typed.
                        final EditText txtUrl = new EditText(this);
                        txtUrl.setLines(1);
                        txtUrl.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        txtUrl.setSingleLine();
                        txtUrl.setInputType(InputType.TYPE_CLASS_NUMBER);

                        mDH = new DialogHelper(this);
                        // The prompt joins the current-setting label, the count and the question
                        // label; for example a signum of 12 puts "12" between the two strings.
                        AlertDialog.Builder inputBuilder = mDH.createInputDialogBuilder(
                                getResources().getString(R.string.c_lesson_now_setting) + signum + getResources().getString(R.string.c_lesson_the_number_u_want),
                                txtUrl
                        );
                        inputBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    String shootSign = txtUrl.getText().toString();
                                    try {
                                        // An empty field, or a number beyond int range, throws
                                        // NumberFormatException and lands in the catch, which
                                        // shows the enter-a-correct-number toast. No request is
                                        // sent in that case.
                                        Integer signnums = Integer.parseInt(shootSign);
                                        ApiClient client = new ApiClient(C_lesson_DetailActivity.this);

                                        // The request body holds two keys; for example lesson 57
                                        // set to 30 gives {"lessonid":57,"signnums":30}.
                                        JSONObject jo = new JSONObject();
                                        jo.put("lessonid", asg.id);
                                        jo.put("signnums", signnums);

                                        // Sent with the app's base URL and auth code, and the
                                        // keyboard is hidden only after the call returns without
                                        // throwing.
                                        client.updateSignNums(app.getTargetUrlBase(), jo, app.getAuthCode());
                                        hideKeyboard();

                                    } catch (Exception e) {
                                        Toast.makeText(C_lesson_DetailActivity.this, R.string.c_lesson_input_correct_number, Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                }

                            }
                        });
                        inputBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            //如果按下取消鍵，就會直接執行 dialog.cancel() 直接將其隱藏。
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        inputBuilder.show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (types == 1) {
                    // In mode 1 the meal dialog opens whenever meal type is "0", with no check of
                    // sign-up state as in "SU". Other meal types get the no-lunch toast.
                    if ("0".equals(asg.mealType)) {
                        String[] sarray = getResources().getStringArray(R.array.c_lesson_all_array);
                        if ("0".equals(asg.vegetarian))
                            sarray = getResources().getStringArray(R.array.c_lesson_all_array2);
                        final String[] array = sarray;

                        adb.setTitle(R.string.c_lesson_select_food_type);
                        final AppSettings current = asg;
                        adb.setSingleChoiceItems(array, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which >= 0) {
                                    try {
                                        // A course not signed up yet is signed up first;
                                        // then the choice is written.
                                        lesson.saveFood(current, which);
                                        // Both calls share one try, so if saveFood throws,
                                        // saveFoodChoice is skipped, but the dialog still closes.
                                        lesson.saveFoodChoice(current, which);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dialog.dismiss();
                                }
                            }
                        });
                        adb.show();
                    } else {
                        Toast.makeText(this, R.string.c_lesson_no_lunch, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }


    }


    /**
     * Bundle.getInt returns 0 for a missing key, so an absent "types" or "id" means mode 0 or
     * lesson id 0.
     */
    private void readIntent() {
        Bundle bundle = getIntent().getExtras();
        types = bundle.getInt("types");
        lessonId = bundle.getInt("id");
    }

    /**
     * The order matters: readIntent must run before setupTopBar and showFunctionTab, which use
     * types. bindViews must run before bindClicks and refreshView, which use the view fields.
     */
    private void initPage() {
        adb = new AlertDialog.Builder(this);
        readIntent();
        this.setupTopBar();
        this.setupAnimation();
        this.bindViews();
        this.bindClicks();
        this.showFunctionTab();
        refreshView();
    }

    /**
     * True only when the c_lesson module permission string equals "4". Any exception along the
     * chain, such as a missing module, leaves it false, so the edit button stays hidden.
     */
    private boolean isTeacher() {
        boolean rtn = false;
        try {
            rtn = PreferenceHelper
                    .getInstance(this)
                    .getModule("c_lesson")
                    .getPermission()
                    .equals("4") ? true : false;
        } catch (Exception ex) {
        }
        return rtn;
    }


    // 處理topBar點擊
    private void onBackClick(View v) {
        this.goBack();
    }

    private void setupAnimation() {
        scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setRepeatCount(1);
    }

    /**
     * Casts each layout view to its field type; the final call hides the edit button early for
     * mode 4.
     */
    private void bindViews() {
        signinLayout = (RelativeLayout) findViewById(R.id.SigninLayout);
        signupLayout = (RelativeLayout) findViewById(R.id.SignupLayout);
        editLayout = (RelativeLayout) findViewById(R.id.EditLayout);
        followLayout = (RelativeLayout) findViewById(R.id.followLayout);
        mapLayout = (RelativeLayout) findViewById(R.id.MapLayout);
        calendarLayout = (RelativeLayout) findViewById(R.id.CalenderLayout);
        notificationLayout = (RelativeLayout) findViewById(R.id.NatificationLayout);

        signupText = (AlleTextView) findViewById(R.id.SignupText);
        lessonNameText = (AlleTextView) findViewById(R.id.lessonName);
        newNoText = (AlleTextView) findViewById(R.id.newno);
        areaText = (AlleTextView) findViewById(R.id.Area);
        handleNameText = (AlleTextView) findViewById(R.id.handlename);
        courseText = (AlleTextView) findViewById(R.id.course);
        purposeText = (AlleTextView) findViewById(R.id.purpose);
        professorNameText = (AlleTextView) findViewById(R.id.professorname);
        targetUnitText = (AlleTextView) findViewById(R.id.targetunit);
        signDateText = (AlleTextView) findViewById(R.id.signDate);
        lessonDateText = (AlleTextView) findViewById(R.id.lessonDate);
        lessonHourText = (AlleTextView) findViewById(R.id.lessonHour);
        enrollNumText = (AlleTextView) findViewById(R.id.EnrollNum);
        lessonPlaceText = (AlleTextView) findViewById(R.id.lessonPlace);
        foodText = (AlleTextView) findViewById(R.id.Food);
        followText = (AlleTextView) findViewById(R.id.followText);
        enrollNumLayout = (LinearLayout) findViewById(R.id.EnrollNumLayout);

        followImg = (ImageView) findViewById(R.id.followimg);
        signupImg = (ImageView) findViewById(R.id.Signupimg);

        hideEditForType4();
    }


    /**
     * 顯示Footer functionTab 頁面
     */
    private void showFunctionTab() {
        // Adds the footer tab when the container is empty and otherwise replaces it, so repeated
        // calls after favorite changes leave exactly one tab. Errors are only printed.
        try {
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            Fragment oldFragment = fm.findFragmentById(R.id.functionTabLayout);
            if (oldFragment == null) {
                FunctionTabFragment fragment = new FunctionTabFragment(this, types.intValue(), app);
                transaction.add(R.id.functionTabLayout, fragment);
                transaction.commit();
            } else {
                FunctionTabFragment fragment = new FunctionTabFragment(this, types.intValue(), app);
                transaction.replace(R.id.functionTabLayout, fragment);
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void refreshView() {
        // Reads the shared list again on each call, so changes made to app.services show up on
        // refresh.
        asgList = app.services;

        // The accent color marks the cancel state of the sign-up button; gray marks the sign-up
        // state.
        String currColor = "#03BBD3";
        String gray = "#AAB4BE";

        int tempColor = Color.parseColor(currColor);
        int grayColor = Color.parseColor(gray);

        for (AppSettings tmp : asgList) {
            // Ids are compared as decimal strings; for example id 57 and lessonId 57 both become
            // "57".
            if (("" + tmp.id).equals("" + lessonId)) {
                asg = tmp;
                break;
            }
        }

        // With no match, the method returns before touching any view, leaving the old content on
        // screen.
        if (asg == null) {
            return;
        }

        // Each timestamp needs at least 12 characters. Positions 4-5 give the month, 6-7 the day,
        // 8-9 the hour and 10-11 the minute, giving "MM-dd HH:mm" with the year dropped; shorter
        // values give an empty part.
        String tempDateBegin = "";
        int len = asg.signupStart.length();
        if (len >= 12) {
            String month = asg.signupStart.substring(4, 6);
            String day = asg.signupStart.substring(6, 8);
            String hour = asg.signupStart.substring(8, 10);
            String minute = asg.signupStart.substring(10, 12);

            tempDateBegin = month + "-" + day + " " + hour + ":" + minute;
        }
        String tempDateEnd = "";
        len = asg.signupEnd.length();
        if (len >= 12) {
            String month = asg.signupEnd.substring(4, 6);
            String day = asg.signupEnd.substring(6, 8);
            String hour = asg.signupEnd.substring(8, 10);
            String minute = asg.signupEnd.substring(10, 12);

            tempDateEnd = month + "-" + day + " " + hour + ":" + minute;
        }
        // This pair is built from lessonStart and lessonEnd and goes to lessonDateText, while the
        // tempDate pair from the sign-up window goes to signDateText.
        String signDateBegin = "";
        len = asg.lessonStart.length();
        if (len >= 12) {
            String month = asg.lessonStart.substring(4, 6);
            String day = asg.lessonStart.substring(6, 8);
            String hour = asg.lessonStart.substring(8, 10);
            String minute = asg.lessonStart.substring(10, 12);

            signDateBegin = month + "-" + day + " " + hour + ":" + minute;
        }
        String signDateEnd = "";
        len = asg.lessonEnd.length();
        if (len >= 12) {
            String month = asg.lessonEnd.substring(4, 6);
            String day = asg.lessonEnd.substring(6, 8);
            String hour = asg.lessonEnd.substring(8, 10);
            String minute = asg.lessonEnd.substring(10, 12);

            signDateEnd = month + "-" + day + " " + hour + ":" + minute;
        }

        // When both ends are empty, the shown range is just " ~ ".
        tempDateBegin = tempDateBegin + " ~ ";
        tempDateBegin = tempDateBegin + tempDateEnd;

        signDateBegin = signDateBegin + " ~ ";
        signDateBegin = signDateBegin + signDateEnd;

        lessonNameText.setText(asg.name);
        newNoText.setText(asg.newNo);
        handleNameText.setText(asg.handleName);
        professorNameText.setText(asg.professorName);
        signDateText.setText(tempDateBegin);
        lessonDateText.setText(signDateBegin);
        lessonHourText.setText(asg.hours);
        lessonPlaceText.setText(asg.place);
        foodText.setText(asg.vegetarian);

        // Meal type "0" shows vegetarian or non-vegetarian, "1" shows self-care, and anything else
        // clears the text. Mode 1 below overwrites this again.
        if ("0".equals(asg.mealType)) {
            if ("0".equals(asg.vegetarian)) {
                foodText.setText(R.string.c_lesson_vegetarian);
            } else
                foodText.setText(R.string.c_lesson_no_vegetarian);
        } else if ("1".equals(asg.mealType)) {
            foodText.setText(R.string.c_lesson_self_care);
        } else foodText.setText("");

        areaText.setText(lesson.getAreaName(asg.areaId, asg.areaType));
        purposeText.setText(lesson.getPurposeName(asg.purpose));

        // "all" shows the everyone label; any other value is resolved to unit names through the
        // school cache.
        targetUnitText.setText("all".equals(asg.targetUnits) ? getString(R.string.c_lesson_all_person) : SchoolCache.getInstance(this).getUnitNames(asg.targetUnits));

        CourseRepository cr = CourseRepository.getInstance(this);
        String tempClass = "";
        // Only the first matching course's name is shown; no match clears the field.
        List<LessonItem> lis = cr.findCourses(asg.schoolYear, asg.semester, asg.courseId);

        if (lis.size() > 0) {
            tempClass = lis.get(0).getName();
            courseText.setText(tempClass);
        } else {
            tempClass = "";
            courseText.setText("");
        }

        // The follow label doubles as the toggle state: bindClicks compares it with the like
        // string to choose between add and remove.
        List<?> fl = FavoriteManager.getInstance(this).findFavorites(user.getId(), asg.id);
        if (fl.size() > 0) {
            followText.setText(R.string.c_lesson_liked);
            followImg.setImageResource(R.drawable.c_lesson_followin);
        } else {
            followText.setText(R.string.c_lesson_like);
            followImg.setImageResource(R.drawable.c_lesson_followout);
        }


        // Hidden by default. Sign-up modes "1" and "2" keep it hidden, and other modes go through
        // the eligibility checks.
        signupLayout.setVisibility(View.GONE);
        if ("1".equals(asg.signupMode)) {
            signupLayout.setVisibility(View.GONE);
        } else if ("2".equals(asg.signupMode)) {
            signupLayout.setVisibility(View.GONE);
        } else {
            // Nulls become "" because a switch on a null String throws NullPointerException, and
            // the regex matcher would too.
            if (asg.signStatus == null) {
                asg.signStatus = "";
            }
            if (asg.targetUnits == null) {
                asg.targetUnits = "";
            }
            // The unit check looks for the user's unit id as a whole token in `targetUnits`, so
            // "all" or any list holding that exact id passes.
            if (("all".equals(asg.targetUnits) || Pattern.compile("(?<![0-9A-Za-z])" + Pattern.quote(String.valueOf(user.getUnitId())) + "(?![0-9A-Za-z])").matcher(asg.targetUnits).find())
                    && lesson.isEligible(user.getIdentity(), user.getGrade(), asg.targetGroup)) {

                // "", "1" and unknown statuses show a gray sign-up button; "A", "0" and "B" show
                // an accent cancel button; "Y", "D", "E", "C" and "Z" hide it.
                switch (asg.signStatus) {
                    case "":
                        signupLayout.setVisibility(View.VISIBLE);
                        signupImg.setImageResource(R.drawable.c_lesson_signup);
                        signupText.setText(R.string.c_lesson_reg);
                        signupText.setTextColor(grayColor);
                        break;
                    case "Y":
                        signupLayout.setVisibility(View.GONE);
                        break;
                    case "D":
                        signupLayout.setVisibility(View.GONE);
                        break;
                    case "E":
                        signupLayout.setVisibility(View.GONE);
                        break;
                    case "C":
                        signupLayout.setVisibility(View.GONE);
                        break;
                    case "Z":
                        signupLayout.setVisibility(View.GONE);
                        break;
                    case "A":
                        signupLayout.setVisibility(View.VISIBLE);
                        signupImg.setImageResource(R.drawable.c_lesson_signcancel);
                        signupText.setText(R.string.c_lesson_reg_cancel);

                        signupText.setTextColor(tempColor);
                        break;
                    case "1":
                        signupLayout.setVisibility(View.VISIBLE);
                        signupImg.setImageResource(R.drawable.c_lesson_signup);
                        signupText.setText(R.string.c_lesson_reg);
                        signupText.setTextColor(grayColor);
                        break;
                    case "0":
                        signupLayout.setVisibility(View.VISIBLE);
                        signupImg.setImageResource(R.drawable.c_lesson_signcancel);
                        signupText.setText(R.string.c_lesson_reg_cancel);

                        signupText.setTextColor(tempColor);
                        break;
                    case "B":
                        signupLayout.setVisibility(View.VISIBLE);
                        signupImg.setImageResource(R.drawable.c_lesson_signcancel);
                        signupText.setText(R.string.c_lesson_reg_cancel);

                        signupText.setTextColor(tempColor);
                        break;
                    default:
                        signupLayout.setVisibility(View.VISIBLE);
                        signupImg.setImageResource(R.drawable.c_lesson_signup);
                        signupText.setText(R.string.c_lesson_reg);
                        signupText.setTextColor(grayColor);
                        break;
                }

                // Both sides are parsed as longs and compared as numbers; a `signupEnd` that is not
                // at least 12 digits skips the check. Once the
                // deadline has passed, the button is shown again with the deadline label,
                // overriding the status switch above.
                if (asg.signupEnd.matches("\\d{12,}") && Long.parseLong(DateUtil.now(12)) > Long.parseLong(asg.signupEnd)) {
                    // Only the label changes here, so the icon and color set by the status switch
                    // stay.
                    signupLayout.setVisibility(View.VISIBLE);
                    signupText.setText(R.string.c_lesson_reg_deadline);
                }
                // For area "2" with open flag "0", only the user whose name equals the handler
                // name keeps the button.
                if (asg.areaId.equals("2") && asg.openFlag.equals("0")) {
                    if (!asg.handleName.equals(user.getName())) {
                        signupLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
        // The mode switch runs last and overrides the visibility set above; for example mode 0
        // always hides sign-up. Mode 2 does not touch the enrollment views.
        switch (types) {
            case 0:
                // Joins the take label, accepted count, ready label and reserve count; for example
                // 30 accepted and 5 reserved give take-label + "30" + ready-label + "5".
                enrollNumText.setText(String.format("%s%s%s%s", getString(R.string.c_lesson_take), asg.acceptedNum, getString(R.string.c_lesson_ready), asg.reserveNum));
                enrollNumText.setVisibility(View.VISIBLE);
                enrollNumLayout.setVisibility(View.VISIBLE);
                signupLayout.setVisibility(View.GONE);
                mapLayout.setVisibility(View.GONE);
                calendarLayout.setVisibility(View.VISIBLE);
                notificationLayout.setVisibility(View.GONE);
                signinLayout.setVisibility(View.VISIBLE);
                followLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(isTeacher() ? View.VISIBLE : View.GONE);
                break;
            case 1:
                // Mode 1 rewrites the food text. Meal type "0" gives "是", plus the chosen meal
                // label when mealChoice is "0" or "1"; every other meal type gives "否".
                String needFood = "是";
                if ("0".equals(asg.mealType)) {
                    if ("0".equals(asg.mealChoice)) {
                        foodText.setText(needFood + this.getString(R.string.c_lesson_foraging_selected));
                    } else if ("1".equals(asg.mealChoice)) {
                        foodText.setText(needFood + getString(R.string.c_lesson_vegetarian_selected));
                    } else foodText.setText(needFood);

                } else if ("1".equals(asg.mealType)) {
                    needFood = "否";
                    foodText.setText(needFood);
                } else {
                    needFood = "否";
                    foodText.setText(needFood);
                }

                mapLayout.setVisibility(View.VISIBLE);
                calendarLayout.setVisibility(View.VISIBLE);
                notificationLayout.setVisibility(View.GONE);
                signinLayout.setVisibility(View.GONE);
                followLayout.setVisibility(View.VISIBLE);
                // The edit button shows only for teachers in modes 0 and 1; modes 2 to 4 always
                // hide it.
                editLayout.setVisibility(isTeacher() ? View.VISIBLE : View.GONE);

                break;
            case 2:
                mapLayout.setVisibility(View.VISIBLE);
                calendarLayout.setVisibility(View.VISIBLE);
                notificationLayout.setVisibility(View.GONE);
                signinLayout.setVisibility(View.GONE);
                followLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);

                break;
            case 3:
                enrollNumText.setText(String.format("%s%s%s%s", getResources().getString(R.string.c_lesson_take), asg.acceptedNum, getResources().getString(R.string.c_lesson_ready), asg.reserveNum));
                enrollNumText.setVisibility(View.VISIBLE);
                enrollNumLayout.setVisibility(View.VISIBLE);
                mapLayout.setVisibility(View.VISIBLE);
                calendarLayout.setVisibility(View.VISIBLE);
                notificationLayout.setVisibility(View.GONE);
                signinLayout.setVisibility(View.GONE);
                followLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                break;
            case 4:
                enrollNumText.setText(String.format("%s%s%s%s", getResources().getString(R.string.c_lesson_take), asg.acceptedNum, getResources().getString(R.string.c_lesson_ready), asg.reserveNum));
                enrollNumText.setVisibility(View.VISIBLE);
                enrollNumLayout.setVisibility(View.VISIBLE);
                mapLayout.setVisibility(View.VISIBLE);
                calendarLayout.setVisibility(View.VISIBLE);
                notificationLayout.setVisibility(View.GONE);
                signinLayout.setVisibility(View.GONE);
                followLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * click 功能設定
     */
    private void bindClicks() {
        // Each button maps to one action code, so button behavior lives in handleAction.
        mapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAction("M");
            }
        });
        calendarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAction("C");
            }
        });
        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAction("N");
            }
        });
        signupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAction("SU");
            }
        });
        signinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAction("SI");
            }
        });
        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //以下為設定點選功能的管理
                handleAction("E");
            }
        });
        followLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 追蹤管理
                if (followText.getText().equals(getString(R.string.c_lesson_like)))
                    handleAction("F");
                else
                    handleAction("DF");
            }
        });
        // A view keeps only its last click listener, so this one replaces the sign-in listener set
        // above; this one also catches exceptions from the action.
        signinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 簽到管理
                try {
                    handleAction("SI");
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });

    }


    /**
     * 設定Top Layout
     */

    private void setupTopBar() {
        // 取得topBarFragment 與設定相關參數。
        NavigationBarFragment topBarFragment = NavigationBarFragment.newInstance(this);

        // leftView
        View.OnClickListener listener = view -> this.onBackClick(view);
        // The back chevron goes through onBackClick to goBack, which finishes the activity.
        ImageView leftButton = topBarFragment.createImageView(R.drawable.icon_chevron_left, null, null, -1, listener);
        // types is used as an index into lesson.titles, so a mode outside that array's range
        // throws here.
        topBarFragment.setTitle(lesson.titles[types.intValue()]);
        topBarFragment.addLeftView(leftButton);

        FragmentManager m = this.getSupportFragmentManager();
        FragmentTransaction transaction = m.beginTransaction();

        // Adds or replaces in the same way as the footer tab, so rebuilding never stacks two top
        // bars.
        Fragment oldFragment = m.findFragmentById(R.id.modeltopLayout);
        if (oldFragment == null) {
            transaction.add(R.id.modeltopLayout, topBarFragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, topBarFragment);
            transaction.commit();
        }
    }

    /**
     * Mode 4 hides the edit button; refreshView hides it again for that mode.
     */
    private void hideEditForType4(){
        if(types.intValue()==4)
        {editLayout.setVisibility(View.GONE);}
    }
    /**
     * Finishes the activity; the back key and the top-bar chevron both end up here.
     */
    public void goBack() {
        this.finish();
    }


    /**
     * Tab selection needs no handling on this screen.
     */
    @Override
    public void onTabSelect(int progress) {

    }

    @Override
    public void onSuccess(JSONArray json, String apiName, JSONObject result) {
        // A successful call is only logged, with its API name and parameters.
        Logger.log(simpleName, "ApiName = " + apiName + " para = " + json);

    }

    @Override
    public void onFailure(JSONObject json, String apiName) {
        // Dismisses the progress dialog before the error JSON goes to resultHandler, which shows
        // or handles the error.
        mProgressDialog.dismiss();
        resultHandler.handleError(json);
    }

    /**
     * Registers with the app and builds the handlers before the try, so they exist even if page
     * setup fails. An exception inside the try is only printed, leaving the layout without
     * content.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_c_lesson_detail);
        SchoolApp.getInstance().addActivity(this);
        app = SchoolApp.getInstance();
        resultHandler = new ApiResultHandler(this);
        mProgressDialog = new ProgressDialog(this);
        try {
            lesson = new LessonController(this);
            ismap = lesson.isMapEnabled();
            user = SessionManager.getInstance(this).getCurrentUser();
            initPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 拓展返回事件處理.
     *
     * @param keyCode Int
     * @param event   KeyEvent
     * @return Boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Only the first press of back finishes the activity; key repeats from holding it go to
        // the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
