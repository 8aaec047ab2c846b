/*
 * Callback a host implements to receive the menu entry a user tapped.
 */
package app.core;

import org.json.JSONObject;

/**
 * A menu entry was picked: its action type, the menu item and its position in the menu.
 */
public interface MenuActionListener {
    void onMenuAction(String action, JSONObject item, int position);
}
