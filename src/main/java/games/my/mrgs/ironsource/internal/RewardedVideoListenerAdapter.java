package games.my.mrgs.ironsource.internal;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import games.my.mrgs.ironsource.MRGSIronSource;

/**
 * The game's rewarded video listener as IronSource gets it: each callback reaches the game's
 * listener after the bridge has seen it.
 */
public final class RewardedVideoListenerAdapter implements LevelPlayRewardedVideoListener {
    private final LevelPlayRewardedVideoListener listener;

    public RewardedVideoListenerAdapter(LevelPlayRewardedVideoListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAdAvailable(AdInfo adInfo) {
        ((MRGSIronSourceImpl) MRGSIronSource.getInstance()).onAdLoaded(new games.my.mrgs.ironsource.internal.AdInfo(adInfo));
        listener.onAdAvailable(adInfo);
    }

    @Override
    public void onAdUnavailable() {
        listener.onAdUnavailable();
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
