/*
 * Hosts the playable ad dialog in a bare activity and hands the intent's extras to the dialog as
 * its arguments. start launches the activity from any context, and arguments packs the values the
 * dialog reads under its own keys.
 */
package games.my.mrgs.advertising.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.ResultReceiver
import games.my.mrgs.utils.MRGSJson

class PlayableAdsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Takes the orientation of the activity beneath it in the stack.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        val fragment = PlayableAdsDialog.newInstance()
        val extras = intent.extras;
        // Without extras the dialog is shown with no arguments, and if newInstance returns null
        // nothing is shown.
        if (extras != null && fragment != null) {
            fragment.arguments = extras
        }
        fragment?.show(fragmentManager, PlayableAdsDialog::class.java.simpleName)
    }

    companion object {
        @JvmStatic
        fun start(context: Context, arguments: Bundle) {
            val intent = Intent(context, PlayableAdsActivity::class.java).apply {
                // Needed so the activity can be started from a non-activity context such as the
                // application context.
                this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                this.putExtras(arguments)
            }
            context.startActivity(intent)
        }

        /** The arguments of the dialog: the campaign (in the server's format), the finish state and the receiver of the result. */
        @JvmStatic
        fun arguments(campaign: MRGSAdvertisingCampaign, finishState: String?, receiver: ResultReceiver) = Bundle().apply {
            // The campaign travels as a JSON string built from its map form.
            putString(PlayableAdsDialog.CAMPAIGN, MRGSJson.stringWithMap(campaign.toMap()))
            putString(PlayableAdsDialog.FINISH_STATE, finishState)
            putParcelable(PlayableAdsDialog.RECEIVER, receiver)
        }
    }
}
