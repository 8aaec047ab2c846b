/*
 * Keeps the staff rows in the shared JSON row store, each tagged with the school number it was
 * saved for, and builds account or teacher objects from them. Single lookups return the first row
 * whose field matches as text. Position lookups parse a quoted code list and filter every row by
 * position and school.
 */
package data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import model.AccountInfo;
import model.TeacherInfo;
import model.TeacherPosition;

/**
 * The school's staff (tea_list of app_info_reflash), one row per teacher with at least "teaid"
 * and "teaname"; each row also keeps the school number it was saved for.
 */
public class ConfigCache extends JsonListStore {
    private static ConfigCache instance;

    private ConfigCache(Context context) {
        super(context, "ConfigCache");
    }

    public static synchronized ConfigCache getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigCache(context);
        }
        return instance;
    }

    /**
     * Appends, so a list saved twice keeps each teacher twice, and getTeachers then returns
     * duplicates.
     */
    public void saveAll(JSONArray teachers, String schno) {
        addRows(teachers, schno);
    }

    public void clear() {
        removeRows();
    }

    /** The account of the teacher with this id, or null when none is kept. */
    public AccountInfo getById(String id) {
        JSONObject row = findRow("teaid", id);
        return row == null ? null : new AccountInfo(row);
    }

    /** The account of the teacher with this id number (idno), or null when none is kept. */
    public AccountInfo findByIdno(String idno) {
        // Only rows that have an idno field can match.
        JSONObject row = findRow("idno", idno);
        return row == null ? null : new AccountInfo(row);
    }

    /** The teacher with this id (teaid), or null when none is kept. */
    public TeacherInfo getTeacher(int teaId) {
        JSONObject row = findRow("teaid", String.valueOf(teaId));
        return row == null ? null : new TeacherInfo(row);
    }

    /**
     * The teachers of the school (schno) whose position (posid) is one of the given codes; the
     * codes come quoted and comma-separated, as the callers build them: "'A','B'". No code, no
     * teacher.
     */
    public List<TeacherInfo> getTeachers(String quotedCodes, String schno) {
        List<TeacherInfo> teachers = new ArrayList<>();
        for (JSONObject row : findByPositions(quotedCodes, schno)) {
            teachers.add(new TeacherInfo(row));
        }
        return teachers;
    }

    /** The teachers found by position, as getTeachers, each with the position it was found by. */
    public List<TeacherPosition> findTeachersByPositions(String quotedCodes, String schno) {
        List<TeacherPosition> teachers = new ArrayList<>();
        for (JSONObject row : findByPositions(quotedCodes, schno)) {
            teachers.add(new TeacherPosition(row));
        }
        return teachers;
    }

    private List<JSONObject> findByPositions(String quotedCodes, String schno) {
        List<String> codes = new ArrayList<>();
        // Example: "'A', 'B'," splits into "'A'", " 'B'" and "", which become A and B after
        // trimming and dropping quotes; the empty piece is skipped, so a blank string gives no
        // codes and no match.
        for (String code : quotedCodes.split(",")) {
            code = code.trim().replace("'", "");
            if (!code.isEmpty()) codes.add(code);
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : allRows()) {
            // The schno compared is the one addRows wrote when saving, over any schno the server
            // sent, so rows saved for another school number are left out.
            if (codes.contains(row.optString("posid")) && row.optString("schno").equals(schno)) {
                found.add(row);
            }
        }
        return found;
    }
}
