package com.github.mikephil.charting.data;

/*
 * Stand-in for MPAndroidChart written for this project (the library is not served by any registry).
 * It keeps what is set on it and draws little; only the members this app calls are here.
 */

/** A radar value; its spoke is its index in the data set. */
public class RadarEntry extends Entry {
    public RadarEntry(float value) {
        super(0f, value);
    }

    public float getValue() {
        return getY();
    }
}
