/*
 * Holds Android drawable resource ids for the icons as reassignable static ints.
 */
package io.bidmachine.rendering;

public abstract class DrawableResIds {
    public static int playIconId = 2131231012;
    public static int pauseIconId = 2131231015;
}
