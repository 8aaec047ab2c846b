package app.core;

/**
 * Names the back-stack entry of a replaced toolbar: screens pass its simple name to
 * addToBackStack when a navigation bar replaces the one already in their top container.
 */
public final class ToolbarTag {
    private ToolbarTag() {
    }
}
