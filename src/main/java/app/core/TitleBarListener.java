package app.core;

/**
 * TitleBarFragment callback: the icon on the left was tapped.
 */
public interface TitleBarListener {
    void onTopBarBack();
}
