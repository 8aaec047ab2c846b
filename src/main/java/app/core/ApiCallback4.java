package app.core;

/**
 * Taps on the top bar (FragmentFactory, ModelTopFragment), sent to the host activity that
 * implements this.
 */
public interface ApiCallback4 {
    /** The back or close button on the left. */
    void onTopBarBack();

    /** The first button on the right. */
    void onTopBarAction();

    /** The second button on the right. */
    void onTopBarSecondaryAction();
}
