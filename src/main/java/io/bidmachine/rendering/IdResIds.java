/*
 * Holds view ids for the rendering controls, taken from the generated R.id class. The fields are
 * static but not final, so other code can point them at different ids while the program runs.
 */
package io.bidmachine.rendering;

public abstract class IdResIds {
    public static int closeButtonId = R.id.bidmachine_close_button_id;
    public static int skipButtonId = R.id.bidmachine_skip_button_id;
    public static int muteButtonId = R.id.bidmachine_mute_button_id;
    public static int progressBarId = R.id.bidmachine_progress_bar_id;
    public static int titleViewId = R.id.bidmachine_title_view_id;
    public static int ctaButtonId = R.id.bidmachine_cta_button_id;
    public static int mediaViewId = R.id.bidmachine_media_view_id;
}
