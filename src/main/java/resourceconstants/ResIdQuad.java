/*
 * Declares four int constants with fixed literal values under fixed names.
 */
package resourceconstants;

public final class ResIdQuad {
    public static final int firstId  = 2131232712;
    public static final int secondId = 2131232713;
    public static final int thirdId  = 2131232714;
    public static final int fourthId = 2131232715;
}
