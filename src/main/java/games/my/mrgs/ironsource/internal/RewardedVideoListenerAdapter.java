package games.my.mrgs.ironsource.internal;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import games.my.mrgs.ironsource.MRGSIronSource;

/**
 * The game's rewarded video listener as IronSource gets it: each callback reaches the game's
 * listener after the bridge has seen it.
 */
public final class RewardedVideoListenerAdapter extends RewardedVideoBaseListenerAdapter implements LevelPlayRewardedVideoListener {
    private final LevelPlayRewardedVideoListener listener;

    public RewardedVideoListenerAdapter(LevelPlayRewardedVideoListener listener) {
        super(listener);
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
}
