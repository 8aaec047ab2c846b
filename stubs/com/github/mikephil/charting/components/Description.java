package com.github.mikephil.charting.components;

/*
 * Stand-in for MPAndroidChart written for this project (the library is not served by any registry).
 * It keeps what is set on it and draws little; only the members this app calls are here.
 */

/** The text drawn in the chart's bottom right corner; nothing is drawn while it is empty. */
public class Description extends ComponentBase {
    /**
     * Empty by default; MPAndroidChart's default text is not empty.
     */
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
