/*
 * One lazily created, process-wide instance holds the array last passed to setData. getData
 * returns that same array object, so a change made through it is seen by every reader.
 */
package widget;

import org.json.JSONArray;

/**
 * The air-conditioners' states from the last conditioner reply, which the classroom list filters
 * by; null until one has arrived.
 */
public class ConditionerCache {
    private static ConditionerCache instance;

    private JSONArray data;

    public static synchronized ConditionerCache getInstance() {
        if (instance == null) {
            instance = new ConditionerCache();
        }
        return instance;
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }
}
