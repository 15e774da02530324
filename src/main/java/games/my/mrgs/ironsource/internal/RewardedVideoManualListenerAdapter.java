package games.my.mrgs.ironsource.internal;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

import games.my.mrgs.ironsource.MRGSIronSource;

/**
 * The game's rewarded video (manual load) listener as IronSource gets it: each callback reaches the game's
 * listener after the bridge has seen it.
 */
public final class RewardedVideoManualListenerAdapter extends RewardedVideoBaseListenerAdapter implements LevelPlayRewardedVideoManualListener {
    private final LevelPlayRewardedVideoManualListener listener;

    public RewardedVideoManualListenerAdapter(LevelPlayRewardedVideoManualListener listener) {
        super(listener);
        this.listener = listener;
    }

    @Override
    public void onAdReady(AdInfo adInfo) {
        ((MRGSIronSourceImpl) MRGSIronSource.getInstance()).onAdLoaded(new games.my.mrgs.ironsource.internal.AdInfo(adInfo));
        listener.onAdReady(adInfo);
    }

    @Override
    public void onAdLoadFailed(IronSourceError error) {
        AdEventDispatcher.instance.onAdLoadFailed(error.getErrorCode());
        listener.onAdLoadFailed(error);
    }
}
