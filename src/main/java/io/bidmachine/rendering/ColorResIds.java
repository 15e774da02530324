/*
 * Holds Android color resource ids as mutable static ints, open to reassignment.
 */
package io.bidmachine.rendering;

public abstract class ColorResIds {
    public static int primaryColorId = 2131099707;
    public static int secondaryColorId = 2131099709;
}
