package com.github.mikephil.charting.components;

/*
 * Stand-in for MPAndroidChart written for this project (the library is not served by any registry).
 * It keeps what is set on it and draws little; only the members this app calls are here.
 */

/** The x axis; its labels stand below the content area or above it. */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        /**
         * Only TOP and BOTTOM; MPAndroidChart also has sided and inside positions.
         */
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}
