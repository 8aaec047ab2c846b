/*
 * Declares three int constants with fixed literal values under fixed names.
 */
package resourceconstants;

public final class ResIdTriple {
    public static final int firstId  = 2131366121;
    public static final int secondId = 2131366128;
    public static final int thirdId  = 2131366132;
}
