/*
 * Commands that a controller carries out on its ad. These cover adding, updating and removing
 * OverlayViews, animated show and hide, binding and attaching an AdformController, and notices for
 * element views as they appear, disappear, enter and exit. They also cover events and failures,
 * system components, the privacy sheet and applying an AdModel.
 */
package io.bidmachine.rendering.internal.controller;

import io.bidmachine.rendering.internal.view.OverlayView;
import io.bidmachine.rendering.model.AdModel;
import io.bidmachine.rendering.model.PrivacySheetParams;
import io.bidmachine.rendering.model.AdState;
import io.bidmachine.rendering.model.animation.AnimationSpec;
import io.bidmachine.util.AdError;
import io.bidmachine.util.SystemComponent;

import kotlin.jvm.functions.Function0;

public interface ControllerActions {
    void addOverlay(OverlayView overlayView);

    /**
     * The Function0 callback is a Kotlin function that takes no arguments. It is handed over along
     * with the AnimationSpec, so the caller can find out when the hide is done.
     */
    void animateHide(AnimationSpec animationSpec, Function0 callback);

    void animateShow(AnimationSpec animationSpec, Function0 callback);

    /**
     * Takes an AdError together with the controller, so attaching can carry an error state.
     */
    void attachView(AdformController adformController, AdError adError);

    void bindView(AdformController adformController);

    void close();

    void dismiss();

    void hide();

    void notifyEvent(ElementView elementView, AdError adError);

    void notifyFailure(ElementView elementView, AdError adError);

    void onAppear(ElementView elementView);

    void onDisappear(ElementView elementView);

    void onEnter(ElementView elementView);

    void onExit(ElementView elementView);

    void openSystemComponent(SystemComponent systemComponent, AdState adState);

    void refresh();

    void removeOverlay(OverlayView overlayView);

    void reset();

    void resume();

    void setConfig(AdModel adModel);

    void show();

    void showPrivacySheet(PrivacySheetParams privacySheetParams);

    void updateOverlay(OverlayView overlayView);
}
