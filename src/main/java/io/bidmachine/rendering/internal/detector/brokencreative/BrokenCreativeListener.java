/*
 * Notified with the AdModel whenever a broken creative is reported.
 */
package io.bidmachine.rendering.internal.detector.brokencreative;

import io.bidmachine.rendering.model.AdModel;

public interface BrokenCreativeListener {
    void onBrokenCreative(AdModel adModel);
}
