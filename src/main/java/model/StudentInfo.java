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
        return data.optInt("stdid");
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
