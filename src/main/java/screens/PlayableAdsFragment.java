package screens;

import android.app.Activity;
import android.os.ResultReceiver;

import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.PlayableAdsActivity;

/**
 * Shows a playable campaign (its HTML5 page) full screen, in PlayableAdsActivity; the result reaches the receiver.
 */
public final class PlayableAdsFragment {
    private PlayableAdsFragment() {
    }

    public static void show(Activity activity, MRGSAdvertisingCampaign campaign, String finishState, ResultReceiver receiver) {
        PlayableAdsActivity.start(activity, PlayableAdsActivity.arguments(campaign, finishState, receiver));
    }
}
