package com.github.mikephil.charting.interfaces.datasets;

/*
 * Stand-in for MPAndroidChart written for this project (the library is not served by any registry).
 * It keeps what is set on it and draws little; only the members this app calls are here.
 */

import com.github.mikephil.charting.data.Entry;

/** A labelled list of entries with its colours. */
public interface IDataSet<T extends Entry> {
    String getLabel();

    int getEntryCount();

    T getEntryForIndex(int index);

    /** The first colour. */
    int getColor();

    /** The colour of entry index; the colours repeat when there are fewer than entries. */
    int getColor(int index);

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();
}
