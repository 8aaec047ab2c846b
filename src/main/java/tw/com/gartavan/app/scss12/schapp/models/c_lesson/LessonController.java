/*
 * Holds the course actions the detail screen calls, each working on an AppSettings course with the
 * URL base and auth code read from SchoolApp. Sign-up, cancel and meal requests each build their
 * JSON with the course id and send it through a new ApiClient bound to the activity. They return
 * at once without waiting for the reply. Code names come from string-array resources indexed by
 * the numeric code, and calendar times are parsed from the course's digit strings.
 */
package tw.com.gartavan.app.scss12.schapp.models.c_lesson;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.core.AppSettings;
import app.core.SchoolApp;
import app.net.ApiClient;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * What the course detail screen does with one study course (研習): sign-up and its cancelling,
 * the meal choice, the device calendar, and the names of the course's codes. Requests go through
 * ApiClient; their replies come back to the screen (an UploadResultHandler).
 */
class LessonController {
    /** The sign-up states in which the user is signed up and the sign-up button cancels. */
    private static final List<String> SIGNED_UP = Arrays.asList("A", "0", "B");

    /** The top bar title of each view of the module, by the screen's "types". */
    final String[] titles;

    /**
     * The screen this controller serves. It supplies the resources, the package manager and the
     * ApiClient's context, and it starts the calendar intent and shows the dialog.
     */
    private final C_lesson_DetailActivity activity;

    LessonController(C_lesson_DetailActivity activity) {
        this.activity = activity;
        // Read once, when the controller is built, from the activity's resources.
        this.titles = activity.getResources().getStringArray(R.array.c_lesson_titles);
    }

    /** Whether the map app that shows a course's place is installed. */
    boolean isMapEnabled() {
        // An empty geo query is enough to ask whether an activity handles the view. setPackage
        // limits resolution to that one map package, so other map apps do not count.
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="));
        mapIntent.setPackage("com.google.android.apps.maps");
        return mapIntent.resolveActivity(activity.getPackageManager()) != null;
    }

    /** The area's name (R.array.c_lesson_areas by area id); an area without a name shows its id. */
    String getAreaName(String areaId, String areaType) {
        return nameOf(R.array.c_lesson_areas, areaId);
    }

    /** The purpose's name (R.array.c_lesson_purposes by purpose code). */
    String getPurposeName(String purpose) {
        return nameOf(R.array.c_lesson_purposes, purpose);
    }

    /**
     * Reads the code as an index into the array. For example "3" gives names[3] when that entry
     * exists and is not empty. A non-number, a negative or out-of-range index, or an empty entry
     * gives the code itself, so "x" shows as "x". A null code also ends in NumberFormatException
     * and is returned as null.
     */
    private String nameOf(int arrayId, String code) {
        String[] names = activity.getResources().getStringArray(arrayId);
        try {
            int index = Integer.parseInt(code);
            if (index >= 0 && index < names.length && !names[index].isEmpty()) {
                return names[index];
            }
        } catch (NumberFormatException e) {
            // not a code of the list
        }
        return code;
    }

    /**
     * Whether the course is for this user: a target group of "" or "all" is for everyone,
     * otherwise it names the roles (identity) or classes (grade) it is for.
     */
    boolean isEligible(String identity, String grade, String targetGroup) {
        if (targetGroup == null || targetGroup.isEmpty() || "all".equals(targetGroup)) {
            return true;
        }
        // Pieces are split on commas without trimming, so "a, b" matches "a" but not "b". The
        // grade is only tried when it is not empty, since an empty grade would match an empty
        // piece as in "a,,b".
        List<String> groups = Arrays.asList(targetGroup.split(","));
        return groups.contains(identity) || (!grade.isEmpty() && groups.contains(grade));
    }

    /** Signs the user up, or cancels the sign-up when the user is signed up already. */
    void signUp(AppSettings lesson) {
        try {
            // Whether this cancels or signs up depends only on lesson.signStatus. This method does
            // not change it, so the toggle follows a new status only once the screen updates the
            // course.
            JSONObject params = new JSONObject().put("lessonid", lesson.id);
            if (isSignedUp(lesson)) {
                client().cancelSignUp(targetUrl(), params, authCode());
            } else {
                client().signUpLesson(targetUrl(), params, authCode());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Whether the user is signed up to the course (and the sign-up button cancels). */
    boolean isSignedUp(AppSettings lesson) {
        // A null or unlisted status counts as not signed up. For example "A" cancels, while "C"
        // signs up.
        return SIGNED_UP.contains(lesson.signStatus);
    }

    /**
     * Signs the user up with a meal: the index of the chosen meal ("0" regular, "1" vegetarian).
     * A course the user is signed up to already is not signed up again.
     */
    void saveFood(AppSettings lesson, int choice) throws JSONException {
        // Returns without a request for a course already signed up, so a meal is only sent along
        // with a first sign-up; saveFoodChoice changes it later.
        if (isSignedUp(lesson)) return;
        // The choice goes as text, so a choice of 1 sends "1".
        JSONObject params = new JSONObject().put("lessonid", lesson.id).put("mealchoice", String.valueOf(choice));
        client().signUpLesson(targetUrl(), params, authCode());
    }

    /** Changes the meal of a sign-up. */
    void saveFoodChoice(AppSettings lesson, int choice) throws JSONException {
        // Unlike saveFood, this is sent whatever the sign-up status, through updateMealChoice.
        JSONObject params = new JSONObject().put("lessonid", lesson.id).put("mealchoice", String.valueOf(choice));
        client().updateMealChoice(targetUrl(), params, authCode());
    }

    /** Offers the course to the device calendar: its name, place, start and end. */
    void addToCalendar(AppSettings lesson) {
        // ACTION_INSERT on the events URI opens the calendar app's new-event form with these
        // fields filled. Nothing is stored until the user saves there.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, lesson.name)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, lesson.place);
        try {
            // The begin time is put first. If only the end cannot be parsed, the form still opens
            // with the begin time set.
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, millis(lesson.lessonStart));
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, millis(lesson.lessonEnd));
        } catch (ParseException e) {
            // the calendar app asks for the times
            e.printStackTrace();
        }
        activity.startActivity(intent);
    }

    /** Shows the course's name, place and hours in a dialog. */
    void showDetails(AppSettings lesson) {
        new AlertDialog.Builder(activity)
                .setTitle(lesson.name)
                .setMessage(String.format("%s\n%s", lesson.place, lesson.hours))
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /** A digit string time "yyyyMMddHHmm…" in milliseconds. */
    private static long millis(String time) throws ParseException {
        // Only the first 12 digits are read, so a 14-digit string loses its last two. A shorter
        // string is refused with a ParseException at its length.
        if (time.length() < 12) throw new ParseException(time, time.length());
        // A new SimpleDateFormat is built on each call, so no formatter is shared. The digits are
        // read in the device's default time zone.
        return new SimpleDateFormat("yyyyMMddHHmm", Locale.TAIWAN).parse(time.substring(0, 12)).getTime();
    }

    /**
     * A new ApiClient for each request, with the activity as its context.
     */
    private ApiClient client() {
        return new ApiClient(activity);
    }

    /**
     * Read from SchoolApp on every call, so a changed server base is used at once.
     */
    private static String targetUrl() {
        return SchoolApp.getInstance().getTargetUrlBase();
    }

    /**
     * Read on every call, like the URL base.
     */
    private static String authCode() {
        return SchoolApp.getInstance().getAuthCode();
    }
}
