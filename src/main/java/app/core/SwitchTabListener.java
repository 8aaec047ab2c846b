package app.core;

/**
 * SwitchTabFragment reports the picked tab here instead of TabListener when its host implements
 * this, so a screen can tell its inner switch tabs from its main tabs.
 */
public interface SwitchTabListener {
    void switchTab(int index);
}
