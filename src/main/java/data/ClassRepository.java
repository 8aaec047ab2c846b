/*
 * Keeps the school's class rows in the shared JSON row store and finds classes by a joined key, by
 * teacher, or lists them all. Each key lookup joins the text of two fields with nothing between
 * them, compares the result with the whole key, and returns the first kept row that matches.
 * Several public methods are other names for findByKey or getAllClasses. saveAll appends and clear
 * drops every row.
 */
package data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import model.ClassInfo;

/**
 * The school's classes (class_list of app_info_reflash).
 */
public class ClassRepository extends JsonListStore {
    private static ClassRepository instance;

    private ClassRepository(Context context) {
        super(context, "ClassRepository");
    }

    public static synchronized ClassRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ClassRepository(context);
        }
        return instance;
    }

    public void saveAll(JSONArray classes) {
        addRows(classes);
    }

    public void clear() {
        removeRows();
    }

    /**
     * The class whose school number followed by its class id (no separator) is the given key, or
     * null when none is kept.
     */
    public ClassInfo findClass(String key) {
        // Example: schno "12" and classid "3" join to "123", so findClass("123") finds that row; a
        // missing field is joined as "".
        JSONObject row = findRowByPair("schno", "classid", key);
        return row == null ? null : new ClassInfo(row);
    }

    /** The class whose key, its grade followed by its class number ("305"), is given, or null. */
    public ClassInfo findByKey(String key) {
        JSONObject row = findRowByPair("year", "classno", key);
        return row == null ? null : new ClassInfo(row);
    }

    /**
     * The name of the class with this key, its grade and class number ("305") or its school number
     * and class id (as findClass), or "" when none is kept.
     */
    public String getClassName(String key) {
        // The grade-and-number form is tried first, so when a key matches both forms the class
        // found by grade and number wins.
        ClassInfo info = findByKey(key);
        if (info == null) info = findClass(key);
        return info == null ? "" : info.getClassName();
    }

    /** The class with this key ("305"), or null (as findByKey). */
    public ClassInfo getClassInfo(String key) {
        return findByKey(key);
    }

    /** The class with this key written as a number (305), or null (as findByKey). */
    public ClassInfo getClassInfo(int key) {
        return findByKey(String.valueOf(key));
    }

    /**
     * Another name for getInstance, returning the same shared instance.
     */
    public static ClassRepository from(Context context) {
        return getInstance(context);
    }

    /** The class with this class number ("305"), or null (as findByKey). */
    public ClassInfo findByClassNo(String classNo) {
        return findByKey(classNo);
    }

    /** Every kept class (as getAllClasses). */
    public java.util.List<ClassInfo> getClassList() {
        return getAllClasses();
    }

    /** Whether the class with this key ("305") has this teacher (teaid) as its homeroom teacher. */
    public boolean isClassTeacher(String teacherId, String key) {
        JSONObject row = findRowByPair("year", "classno", key);
        // A row with an empty teaid never matches, even when teacherId is also "".
        return row != null && !row.optString("teaid").isEmpty() && row.optString("teaid").equals(teacherId);
    }

    /** The class whose homeroom teacher (teaid) is this teacher, or a class with a blank classid. */
    public ClassInfo getTeacherClass(int teacherId) {
        // The id is compared as text, so a teaid kept as 12 or as "12" both match 12.
        JSONObject row = findRow("teaid", String.valueOf(teacherId));
        return new ClassInfo(row == null ? new JSONObject() : row);
    }

    /** The grades (year) of the kept classes, each once, in the order the classes are kept. */
    public java.util.List<String> getYearList() {
        java.util.List<String> years = new java.util.ArrayList<>();
        for (JSONObject row : allRows()) {
            String year = row.optString("year");
            // Grades are compared as text, and each is kept at its first appearance, so rows of
            // grades 1, 1, 2, 1 give [1, 2].
            if (!years.contains(year)) years.add(year);
        }
        return years;
    }

    /** Every kept class (as getAllClasses). */
    public java.util.List<ClassInfo> getClasses() {
        return getAllClasses();
    }

    /** Every kept class, in the order the server sent them (grade by grade). */
    public java.util.List<ClassInfo> getAllClasses() {
        java.util.List<ClassInfo> classes = new java.util.ArrayList<>();
        for (JSONObject row : allRows()) {
            classes.add(new ClassInfo(row));
        }
        return classes;
    }
}
