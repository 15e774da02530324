/*
 * Log prefix for campaign code, set to CampaignGroup's simple class name.
 */
package app.campaign

object LogTag {
    val TAG : String = CampaignGroup::class.java.simpleName
}
