/*
 * Tells a listener when an AdformController closes, hides, becomes ready or hits an error. The
 * ready and error calls both carry an AdError.
 */
package io.bidmachine.rendering.internal.controller;

import io.bidmachine.util.AdError;

public interface ControllerStateListener {
    void onControllerClosed(AdformController adformController);

    void onControllerError(AdformController adformController, AdError adError);

    void onControllerHidden(AdformController adformController);

    void onControllerReady(AdformController adformController, AdError adError);
}
