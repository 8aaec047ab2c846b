package com.github.mikephil.charting.utils;

/*
 * Stand-in for MPAndroidChart written for this project (the library is not served by any registry).
 * It keeps what is set on it and draws little; only the members this app calls are here.
 */

/**
 * A point in pixels. Used as an anchor it is a fraction of the text box: x 0.5 centres the text,
 * y 0 hangs the text below the point, y 1 stands it above.
 */
public class MPPointF {
    public float x;
    public float y;

    public MPPointF() {
    }

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
