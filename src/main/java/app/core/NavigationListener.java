/*
 * Declares the callbacks a host gets when navigation closes, returns a result, or goes back.
 */
package app.core;

public interface NavigationListener {
    void onClose();
    void onResult(String result);
    void onBack();
}
