/*
 * Declares one int constant with a fixed literal value.
 */
package resourceconstants;

public final class ResIdSingle {
    public static final int resourceId = 2131165891;
}
