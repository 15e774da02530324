/*
 * Receives lifecycle events for an ad form. Each event names the AdformHolder it came from, and
 * the click, error and failure events also pass an AdError.
 */
package io.bidmachine.rendering.internal.adform;

import io.bidmachine.util.AdError;

public interface AdformEventListener {

    void onAdClicked(AdformHolder holder, AdError error);

    void onAdCompleted(AdformHolder holder);

    void onAdError(AdformHolder holder, AdError error);

    void onAdFailed(AdformHolder holder, AdError error);

    void onAdLoaded(AdformHolder holder);

    void onAdPaused(AdformHolder holder);

    void onAdResumed(AdformHolder holder);

    void onAdStarted(AdformHolder holder);
}
