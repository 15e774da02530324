/*
 * Holds the app-name string resource id as a reassignable static int.
 */
package io.bidmachine.rendering;

public abstract class StringResIds {
    public static int appNameStringId = 2131951821;
}
