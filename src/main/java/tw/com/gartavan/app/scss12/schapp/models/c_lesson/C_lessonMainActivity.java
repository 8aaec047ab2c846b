/*
 * Lists the courses of one view of the course module and switches the view from the footer's tab
 * bar. onCreate and onTabSelect both set the title from R.array.c_lesson_titles by types and call
 * loadLessons. The reply arrives in onSuccess, which refills both app.services and the on-screen
 * rows in the same order, so the shared list holds the courses of the last reply.
 */
package tw.com.gartavan.app.scss12.schapp.models.c_lesson;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.UploadResultHandler;
import app.core.ApiResultHandler;
import app.core.AppSettings;
import app.core.FunctionTabFragment;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import app.core.TabListener;
import app.net.ApiClient;

import base.BaseActivity;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The course module's main screen: the courses of one view of the module (its "types", the
 * footer's tabs), asked from the module's lesson service and kept in SchoolApp.services, where
 * the course detail reads them. A row opens the detail with the view and the course's id.
 */
public class C_lessonMainActivity extends BaseActivity implements UploadResultHandler, TabListener {
    /**
     * The one SchoolApp instance. Its services list is shared with the detail screen and
     * overwritten on every getLessons reply.
     */
    private final SchoolApp app = SchoolApp.getInstance();
    private LinearLayout listLayout;
    private NavigationBarFragment topBar;
    /**
     * Index of the current view. It picks both the title from R.array.c_lesson_titles and the
     * "types" sent to the server, so it must stay within that array. It starts at 0 and changes
     * only in onTabSelect.
     */
    private int types = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_c_lesson_main);

        topBar = NavigationBarFragment.newInstance(this);
        topBar.addLeftView(topBar.createImageView(R.drawable.icon_chevron_left, null, null, Color.WHITE, v -> finish()));
        topBar.setTitle(getResources().getStringArray(R.array.c_lesson_titles)[types]);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.modeltopLayout, topBar)
                .replace(R.id.functionTabLayout, new FunctionTabFragment(this, types, app))
                .commit();

        listLayout = (LinearLayout) findViewById(R.id.listLayout);
        loadLessons();
    }

    @Override
    public void onTabSelect(int index) {
        // The title and the request follow the new index at once. The old rows stay on screen
        // until the reply clears them.
        types = index;
        topBar.setTitleText(getResources().getStringArray(R.array.c_lesson_titles)[types]);
        loadLessons();
    }

    private void loadLessons() {
        try {
            // The only parameter is the view index, for example {"types": 2} after a selection of
            // index 2.
            new ApiClient(this).getLessons(app.getTargetUrlBase(), new JSONObject().put("types", types), app.getAuthCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray item, String from, JSONObject result) throws JSONException {
        // Replies of other requests sent to this handler are ignored, so neither list is cleared
        // for them.
        if (!"getLessons".equals(from)) return;
        // services is cleared before it is filled, so its positions match the rows. An empty reply
        // leaves both empty.
        app.services.clear();
        listLayout.removeAllViews();
        for (int i = 0; i < item.length(); i++) {
            // getJSONObject throws for an entry that is not an object, and the rows added so far
            // stay.
            AppSettings lesson = toLesson(item.getJSONObject(i));
            app.services.add(lesson);
            TextView row = (TextView) LayoutInflater.from(this).inflate(android.R.layout.simple_list_item_1, listLayout, false);
            row.setText(lesson.name);
            // lesson.id is captured for each row, while types is the field's value at the moment
            // of the click.
            row.setOnClickListener(v -> startActivity(new Intent(this, C_lesson_DetailActivity.class)
                    .putExtra("types", types)
                    .putExtra("id", lesson.id)));
            listLayout.addView(row);
        }
    }

    @Override
    public void onFailure(JSONObject item, String failFrom) {
        new ApiResultHandler(this).handleError(item);
    }

    /** One course of the reply, under the server's keys. */
    private static AppSettings toLesson(JSONObject row) {
        AppSettings lesson = new AppSettings();
        lesson.id = row.optInt("lessonid");
        lesson.newNo = row.optString("newno");
        lesson.name = row.optString("name");
        lesson.schoolYear = row.optString("seyear");
        lesson.semester = row.optString("sesem");
        lesson.courseId = row.optString("courseid");
        lesson.areaId = row.optString("areaid");
        lesson.areaType = row.optString("areatype");
        lesson.purpose = row.optString("purpose");
        lesson.handleName = row.optString("handlename");
        lesson.professorName = row.optString("professorname");
        lesson.targetUnits = row.optString("targetunits");
        lesson.targetGroup = row.optString("targetgroup");
        lesson.signupStart = row.optString("signupstart");
        lesson.signupEnd = row.optString("signupend");
        lesson.lessonStart = row.optString("lessonstart");
        lesson.lessonEnd = row.optString("lessonend");
        lesson.hours = row.optString("hours");
        lesson.place = row.optString("place");
        lesson.signupMode = row.optString("signupmode");
        lesson.signStatus = row.optString("signstatus");
        lesson.openFlag = row.optString("openflag");
        lesson.mealType = row.optString("mealtype");
        lesson.vegetarian = row.optString("vegetarian");
        lesson.mealChoice = row.optString("mealchoice");
        lesson.acceptedNum = row.optString("acceptednum");
        lesson.reserveNum = row.optString("reservenum");
        // A missing signnums gives null rather than 0, so a count of 0 that was sent and no count
        // at all stay apart.
        lesson.signNums = row.has("signnums") ? row.optInt("signnums") : null;
        return lesson;
    }
}
