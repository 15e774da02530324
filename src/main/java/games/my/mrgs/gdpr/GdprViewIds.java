/*
 * Mutable static references to view resource ids used inside the agreement layouts; the fields are
 * public and non-final, so any code can reassign them.
 */
package games.my.mrgs.gdpr;

public abstract class GdprViewIds
{
    public static int gdprAdvertisingText = R.id.gdpr_advertising_text;
    public static int gdprText = R.id.gdpr_text;
    public static int gdprUpdateText = R.id.gdpr_update_text;
    public static int gdprAdvertisingCheckbox = R.id.gdpr_advertising_checkbox;
    /**
     * The first, second and fourth view fields map to the message, progress and web view ids.
     */
    public static int firstView = R.id.gdpr_message;
    public static int secondView = R.id.gdpr_progress;
    public static int fourthView = R.id.gdpr_webview;
}
