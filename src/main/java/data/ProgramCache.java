/*
 * Keeps the school's semester rows in a JSON-backed store named "ProgramCache" and turns them into
 * SemesterItem values. Callers take the one shared instance from getInstance, fill it with saveAll
 * and empty it with clear. getSemesters reads every kept row, keeps those no later than a given
 * semester, sorts them newest first and trims the result to a count.
 */
package data;

import android.content.Context;

import org.json.JSONArray;

/**
 * The school years and semesters (seyear_list of app_info_reflash).
 */
public class ProgramCache extends JsonListStore {
    private static ProgramCache instance;

    private ProgramCache(Context context) {
        super(context, "ProgramCache");
    }

    /**
     * The first caller's Context builds the only instance, and later calls return that instance
     * without using their own Context. The method is synchronized so that two threads cannot each
     * create an instance.
     */
    public static synchronized ProgramCache getInstance(Context context) {
        if (instance == null) {
            instance = new ProgramCache(context);
        }
        return instance;
    }

    public void saveAll(JSONArray semesters) {
        addRows(semesters);
    }

    public void clear() {
        removeRows();
    }

    /**
     * The kept semesters (rows with "seyear" and "sesem") up to the given one, newest first, at
     * most count of them ("6").
     */
    public java.util.List<model.SemesterItem> getSemesters(String count, String seYear, String seSem) {
        java.util.List<model.SemesterItem> semesters = new java.util.ArrayList<>();
        for (org.json.JSONObject row : allRows()) {
            model.SemesterItem item = new model.SemesterItem(row.optString("seyear"), row.optString("sesem"));
            // A row equal to the given semester passes this test and is kept.
            if (item.compareTo(new model.SemesterItem(seYear, seSem)) <= 0) {
                semesters.add(item);
            }
        }
        // Example: kept rows 111/2, 112/1, 112/2 and 113/1, with the limit 112/2 and count "2".
        // 113/1 is dropped, the rest sort to 112/2, 112/1, 111/2, and the first two are returned.
        java.util.Collections.sort(semesters, java.util.Collections.reverseOrder());
        // A count that is not an integer text makes parseInt throw NumberFormatException.
        int max = Integer.parseInt(count);
        // When the list is trimmed, the result is a subList view of the new list, not a separate
        // list.
        return semesters.size() > max ? semesters.subList(0, max) : semesters;
    }
}
