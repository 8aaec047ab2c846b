/*
 * Implemented by a DateBarFragment host to receive each date change.
 */
package app.core;

/**
 * Date bar (DateBarFragment) callback: the date the user moved to, as "yyyyMMdd".
 */
public interface ApiCallback3 {
    void onDateChanged(String date);
}
