/*
 * Wraps one student record and reads every field with optString or optInt, so getters never throw
 * on a missing key. Many getters are aliases of one field: the grade ("year"), the class number
 * ("classno"), the stdid, the id number ("idno"), the name and the school number. equals and
 * hashCode use only stdid and idno, so two objects built by different lookups of the same row
 * compare equal.
 */
package model;

import org.json.JSONObject;

/**
 * One student: the server's student record. Absent fields read as "" or 0.
 */
public class StudentInfo {
    private final JSONObject data;

    public StudentInfo(JSONObject data) {
        this.data = data;
    }

    /** A student with no data, whose fields all read as "" or 0. */
    public StudentInfo() {
        this(new JSONObject());
    }

    /** The grade (年級), the first part of the class key: "3" of class "305". */
    public String getGrade() {
        return data.optString("year");
    }

    /** The class number within the grade: "05" of class "305". */
    public String getClassNo() {
        return data.optString("classno");
    }

    /** The class number within the grade (as getClassNo). */
    public String getClassNumber() {
        return data.optString("classno");
    }

    /** The student's id (stdid), which records of the student are keyed by. */
    public int getId() {
        // optInt also parses a numeric string, so "12" reads as 12, and text that is not a number
        // reads as 0.
        return data.optInt("stdid");
    }

    /** The seat number in the class ("no"). */
    public String getNo() {
        return data.optString("no");
    }

    /** The personal id (身分證字號), which the health records call pid. */
    public String getPid() {
        return data.optString("idno");
    }

    /** The grade (as getGrade). */
    public String getYear() {
        return data.optString("year");
    }

    /** "1" for a boy, "2" for a girl (as getGender). */
    public String getSex() {
        return data.optString("sex");
    }

    /** The student's status in the school record ("1" is at school). */
    public String getStatus() {
        return data.optString("status");
    }

    /** "1" for a boy, "2" for a girl. */
    public String getGender() {
        return data.optString("sex");
    }

    /**
     * Reads the same field as getId.
     */
    public int getStdId() {
        return data.optInt("stdid");
    }

    public String getName() {
        return data.optString("name");
    }

    public String getIdno() {
        return data.optString("idno");
    }

    public String getSchNo() {
        return data.optString("schno");
    }

    public String getClassId() {
        return data.optString("classid");
    }

    /** The seat number in the class. */
    public String getSeatNo() {
        return data.optString("seatno");
    }

    /** The student number (學號). */
    public String getStudentNo() {
        return data.optString("stdno");
    }

    /** The id the student's photo is looked up by (personal_photo), which is the stdid. */
    public Integer getPic() {
        // Boxed from optInt, so a student without a stdid gives 0, never null.
        return data.optInt("stdid");
    }

    /** The id the student's photo is looked up by: the stdid, as getPic. */
    public Integer getPhotoId() {
        return data.optInt("stdid");
    }

    public String getIdNo() {
        return data.optString("idno");
    }

    public String getStudentName() {
        return data.optString("name");
    }

    /** The school number; with getClassCode it is the key of the student's class (ClassRepository.findClass). */
    public String getSchoolCode() {
        return data.optString("schno");
    }

    /** The class id (classid). */
    public String getClassCode() {
        return data.optString("classid");
    }

    /** The same student: the same stdid and id number, whichever lookup made the object. */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof StudentInfo)) return false;
        StudentInfo student = (StudentInfo) other;
        // Null or an object of another type is never equal. Two records that both lack stdid and
        // idno compare equal, as 0 and "".
        return getStdId() == student.getStdId() && getIdno().equals(student.getIdno());
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal students hash alike. Example: stdid 12 and
        // idno "A" give 31 * 12 + 65 = 437.
        return 31 * getStdId() + getIdno().hashCode();
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
