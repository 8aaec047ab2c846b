package com.github.mikephil.charting.components;

/*
 * Stand-in for MPAndroidChart written for this project (the library is not served by any registry).
 * It keeps what is set on it and draws little; only the members this app calls are here.
 */

/** The legend's settings. This stand-in keeps them and draws no legend. */
public class Legend extends ComponentBase {
}
