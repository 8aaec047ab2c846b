/*
 * Receives keypad presses: one digit at a time, clear, and backspace.
 */
package app.core;

public interface NumKeyboardListener {
    void onDigit(String digit);
    void clear();
    void backspace();
}
