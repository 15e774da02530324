/*
 * Mutable static references to the confirmation title, description and button string resource ids.
 */
package games.my.mrgs.gdpr;

public abstract class GdprStringIds
{
    public static int titleString = R.string.gdpr_confirm_title;
    public static int bodyString = R.string.gdpr_confirm_description;
    public static int buttonString = R.string.gdpr_confirm_btn;
}
