package games.my.mrgs.gdpr;

/**
 * Non-final, so these resource ids can be reassigned before use.
 */
public abstract class GdprViewIds
{
    public static int gdprAdvertisingText = R.id.gdpr_advertising_text;
    public static int gdprText = R.id.gdpr_text;
    public static int gdprUpdateText = R.id.gdpr_update_text;
    public static int gdprAdvertisingCheckbox = R.id.gdpr_advertising_checkbox;
}
