package games.my.mrgs.ironsource.internal;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoBaseListener;

/**
 * The callbacks that both rewarded video listeners share: each reaches the game's listener after
 * the bridge has seen it.
 */
abstract class RewardedVideoBaseListenerAdapter implements LevelPlayRewardedVideoBaseListener {
    private final LevelPlayRewardedVideoBaseListener listener;

    RewardedVideoBaseListenerAdapter(LevelPlayRewardedVideoBaseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAdOpened(AdInfo adInfo) {
        AdEventDispatcher.instance.onAdOpened(new games.my.mrgs.ironsource.internal.AdInfo(adInfo));
        listener.onAdOpened(adInfo);
    }

    @Override
    public void onAdShowFailed(IronSourceError error, AdInfo adInfo) {
        AdEventDispatcher.instance.onAdShowFailed(error.getErrorCode(), new games.my.mrgs.ironsource.internal.AdInfo(adInfo));
        listener.onAdShowFailed(error, adInfo);
    }

    @Override
    public void onAdClicked(Placement placement, AdInfo adInfo) {
        listener.onAdClicked(placement, adInfo);
    }

    @Override
    public void onAdRewarded(Placement placement, AdInfo adInfo) {
        AdEventDispatcher.instance.onAdRewarded(adInfo.getInstanceId(), new games.my.mrgs.ironsource.internal.AdInfo(adInfo));
        listener.onAdRewarded(placement, adInfo);
    }

    @Override
    public void onAdClosed(AdInfo adInfo) {
        AdEventDispatcher.instance.onAdClosed(new games.my.mrgs.ironsource.internal.AdInfo(adInfo));
        listener.onAdClosed(adInfo);
    }
}
