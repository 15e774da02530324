/*
 * Mutable static references to the agreement and update layout resource ids.
 */
package games.my.mrgs.gdpr;

public abstract class GdprLayoutIds
{
    public static int agreementLayout = R.layout.mrgsgdpr;
    public static int updateLayout = R.layout.mrgsgdpr_update;
}
