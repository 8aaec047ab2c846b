package com.github.mikephil.charting.components;

/*
 * Stand-in for MPAndroidChart written for this project (the library is not served by any registry).
 * It keeps what is set on it and draws little; only the members this app calls are here.
 */

/** The y axis. This stand-in draws no y labels; a radar chart draws its web rings at the y label values. */
public class YAxis extends AxisBase {

    /** The axis a data set is scaled by. */
    public enum AxisDependency {
        /**
         * No RIGHT here, unlike MPAndroidChart.
         */
        LEFT
    }
}
