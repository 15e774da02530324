/*
 * Drives a placement. It animates in and out, fades in and out, applies an AdModel config, starts
 * and stops, closes, dismisses, opens system components and shows the privacy sheet. Every
 * animation call takes an AnimationSpec and a Kotlin Function0 callback.
 */
package io.bidmachine.rendering.internal.controller;

import io.bidmachine.rendering.model.AdModel;
import io.bidmachine.rendering.model.PrivacySheetParams;
import io.bidmachine.rendering.model.AdState;
import io.bidmachine.rendering.model.animation.AnimationSpec;
import io.bidmachine.util.SystemComponent;

import kotlin.jvm.functions.Function0;

public interface PlacementController {
    void animateIn(AnimationSpec animationSpec, Function0 callback);

    void animateOut(AnimationSpec animationSpec, Function0 callback);

    void applyConfig(AdModel adModel);

    void close();

    void dismiss();

    void fadeIn(AnimationSpec animationSpec, Function0 callback);

    void fadeOut(AnimationSpec animationSpec, Function0 callback);

    void openComponent(SystemComponent systemComponent, AdState adState);

    void showPrivacySheet(PrivacySheetParams privacySheetParams);

    void start();

    void stop();
}
