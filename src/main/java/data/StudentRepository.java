package data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import model.StudentInfo;

/**
 * The school's students (stu_list of app_info_reflash), one row per student with at least
 * "stdid" and "idno".
 */
public class StudentRepository extends JsonListStore {
    private static StudentRepository instance;

    private StudentRepository(Context context) {
        super(context, "StudentRepository");
    }

    public static synchronized StudentRepository getInstance(Context context) {
        if (instance == null) {
            instance = new StudentRepository(context);
        }
        return instance;
    }

    public void saveAll(JSONArray students) {
        addRows(students);
    }

    public void clear() {
        removeRows();
    }

    /** The student with this id number, or null when none is kept. */
    public StudentInfo findByIdno(String idno) {
        JSONObject row = findRow("idno", idno);
        return row == null ? null : new StudentInfo(row);
    }

    /** The student with this stdid, or null when none is kept. */
    public StudentInfo findById(String stdId) {
        JSONObject row = findRow("stdid", stdId);
        return row == null ? null : new StudentInfo(row);
    }
}
