/*
 * A plain data holder with public, mutable fields and no behaviour. Every String field starts as
 * "", while signNums alone starts as null, so "not yet set" can be told apart from any count.
 * Codes and dates stay as the server's strings and are never parsed here, so comparisons against
 * them are string comparisons.
 */
package app.core;

/**
 * One study course (研習) of the course module, as the module's list keeps it in
 * SchoolApp.services. Dates are digit strings "yyyyMMddHHmm…"; codes are the server's strings.
 */
public class AppSettings {
    /**
     * Has no initial value, so it is 0 until set.
     */
    public int id;
    /** 研習編號 */
    public String newNo = "";
    public String name = "";
    /** The course of the catalogue it belongs to, by year, semester and course id. */
    public String schoolYear = "";
    public String semester = "";
    public String courseId = "";
    /** Area of the course ("2": the school's own) and its type. */
    public String areaId = "";
    public String areaType = "";
    public String purpose = "";
    /** 承辦人 */
    public String handleName = "";
    /** 講師 */
    public String professorName = "";
    /** The positions the course is for, comma-separated, or "all". */
    public String targetUnits = "";
    /** The roles or classes the course is for, comma-separated; "" or "all" is everyone. */
    public String targetGroup = "";
    public String signupStart = "";
    public String signupEnd = "";
    public String lessonStart = "";
    public String lessonEnd = "";
    /**
     * Hours are kept as text, like the counts below, rather than as numbers.
     */
    public String hours = "";
    public String place = "";
    /** "1" and "2" close the sign-up to the user; other modes let the user sign up. */
    public String signupMode = "";
    /** The user's sign-up state: "" not signed up; "A", "0", "B" signed up (may cancel). */
    public String signStatus = "";
    /** With areaId "2", "0" lets only the organizer sign people up. */
    public String openFlag = "";
    /** "0" meals are served and chosen, "1" the attendee sees to meals. */
    public String mealType = "";
    /** "0" vegetarian meals are offered. */
    public String vegetarian = "";
    /** The attendee's meal: "0" regular, "1" vegetarian. */
    public String mealChoice = "";
    /**
     * Accepted and reserve counts are strings, so a caller must parse them before doing
     * arithmetic.
     */
    public String acceptedNum = "";
    public String reserveNum = "";
    /** 簽到人數 set by the organizer; null before it is set. */
    public Integer signNums;
}
