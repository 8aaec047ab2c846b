/*
 * Receives a picked date or date-time string together with the caller's tag.
 */
package ui.picker;

public interface PickerCallback {
    public void onPicked(String time, String tag);
}
