package app.core;

/**
 * A tab bar (TabFragment, ModelTabFragment, SwitchTabFragment) reports the tab the user picked.
 */
public interface TabListener {
    void onTabSelect(int position);
}
