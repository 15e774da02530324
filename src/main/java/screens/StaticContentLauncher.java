package screens;

import android.app.Activity;
import android.os.ResultReceiver;

import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.PlayableAdsActivity;

/**
 * Shows a campaign's image full screen, in PlayableAdsActivity; the result reaches the receiver.
 */
public final class StaticContentLauncher {
    private StaticContentLauncher() {
    }

    public static void launch(Activity activity, MRGSAdvertisingCampaign campaign, String finishState, ResultReceiver receiver) {
        PlayableAdsActivity.start(activity, PlayableAdsActivity.arguments(campaign, finishState, receiver));
    }
}
