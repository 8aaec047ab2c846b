/*
 * Looks up study-course rows in the shared JSON row store by school year, semester and course id,
 * and turns each match into a LessonItem. All three fields are compared as text for exact
 * equality, so a year kept as the number 110 matches "110" but not " 110". Every match is
 * returned, in the order the rows are kept.
 */
package data;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import model.LessonItem;

/**
 * The study-course catalogue (研習課程), one row per course of a semester: "seyear", "sesem",
 * "courseid" and its "name".
 */
public class CourseRepository extends JsonListStore {
    private static CourseRepository instance;

    private CourseRepository(Context context) {
        super(context, "CourseRepository");
    }

    public static synchronized CourseRepository getInstance(Context context) {
        if (instance == null) {
            instance = new CourseRepository(context);
        }
        return instance;
    }

    /** The courses with this id in this school year and semester. */
    public List<LessonItem> findCourses(String seyear, String sesem, String courseId) {
        List<LessonItem> courses = new ArrayList<>();
        for (JSONObject row : allRows()) {
            if (row.optString("seyear").equals(seyear) && row.optString("sesem").equals(sesem)
                    && row.optString("courseid").equals(courseId)) {
                courses.add(new LessonItem(row));
            }
        }
        return courses;
    }
}
