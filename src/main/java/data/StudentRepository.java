/*
 * Keeps the student rows in a JSON-backed store named "StudentRepository" and turns the rows it
 * finds into StudentInfo objects. Single-row lookups ask the store for the row under one key
 * ("idno", "stdno", "stdid" or "rfid") and give null when there is none. List lookups either scan
 * every row or ask the store for rows by the pair "year" and "classno". Most of the other methods
 * are aliases that forward to findById or getStudents, and the int overloads first turn the id
 * into its decimal text.
 */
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

    /**
     * The first caller's Context builds the only instance, and later calls ignore their own
     * Context.
     */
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

    /** The student with this student number (學號, "stdno"), or null when none is kept. */
    public StudentInfo findByStdno(String stdno) {
        JSONObject row = findRow("stdno", stdno);
        return row == null ? null : new StudentInfo(row);
    }

    /** The student with this stdid, or null when none is kept. */
    public StudentInfo findById(String stdId) {
        JSONObject row = findRow("stdid", stdId);
        return row == null ? null : new StudentInfo(row);
    }

    /**
     * Returns the same shared instance that getInstance returns.
     */
    public static StudentRepository from(Context context) {
        return getInstance(context);
    }

    /** The student with this stdid, or null when none is kept (as findById). */
    public StudentInfo getStudent(String stdId) {
        return findById(stdId);
    }

    /** The student with this stdid, or null when none is kept (as findById). */
    public StudentInfo findStudent(String stdId) {
        return findById(stdId);
    }

    /** The student with this stdid, or null when none is kept. */
    public StudentInfo getStudent(int stdId) {
        // The int is turned into its decimal text, so 42 becomes "42", and is then looked up as
        // findById(String) would look it up.
        return findById(String.valueOf(stdId));
    }

    /**
     * Same lookup as getStudent(int).
     */
    public StudentInfo getStudentById(int stdId) {
        return findById(String.valueOf(stdId));
    }

    /**
     * Same lookup as findById(String).
     */
    public StudentInfo getStudentByIdString(String stdId) {
        return findById(stdId);
    }

    /** The student whose card (digital student ID, "rfid") has this id, or null when none is kept. */
    public StudentInfo getByNfcId(String cardId) {
        JSONObject row = findRow("rfid", cardId);
        return row == null ? null : new StudentInfo(row);
    }

    /** The students whose name or student number contains the keyword, in the kept order. */
    public java.util.List<StudentInfo> searchStudents(String keyword) {
        java.util.List<StudentInfo> students = new java.util.ArrayList<>();
        for (JSONObject row : allRows()) {
            // Matching is a plain, case-sensitive substring test on both fields, so an empty
            // keyword matches every row and a null keyword throws.
            if (row.optString("name").contains(keyword) || row.optString("stdno").contains(keyword)) {
                students.add(new StudentInfo(row));
            }
        }
        return students;
    }

    /** The student with this stdid, or null when none is kept (as findById). */
    public StudentInfo findById(int stdId) {
        return findById(String.valueOf(stdId));
    }

    /** The students of one class (as getStudents). */
    public java.util.List<StudentInfo> findByClass(String grade, String classNo) {
        return getStudents(grade, classNo);
    }

    /** The students of one class (as getStudents). */
    public java.util.List<StudentInfo> getStudentsOfClass(String grade, String classNo) {
        return getStudents(grade, classNo);
    }

    /** The students of one class, given by its grade ("3") and class number ("05"). */
    public java.util.List<StudentInfo> getStudents(String grade, String classNo) {
        java.util.List<StudentInfo> students = new java.util.ArrayList<>();
        // The grade and class number are joined before the lookup, so "3" and "05" become "305".
        // The joined key is passed, with the key names "year" and "classno", to the store's pair
        // lookup.
        for (JSONObject row : findRowsByPair("year", "classno", grade + classNo)) {
            students.add(new StudentInfo(row));
        }
        return students;
    }
}
