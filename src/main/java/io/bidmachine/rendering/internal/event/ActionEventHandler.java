/*
 * Carries out the actions that ad events trigger. These include timers, cache clearing and
 * refreshing, opening and closing links, loading URLs, overlays, animations, sequences, element
 * attributes, visibility and enabled state, viewability reports, data and form submission,
 * progress tracking and the privacy sheet. Every method except dispatchTrackedEvent takes a Kotlin
 * Function0 callback as its last argument.
 */
package io.bidmachine.rendering.internal.event;

import io.bidmachine.iab.utils.Viewability;
import io.bidmachine.rendering.model.AdState;
import io.bidmachine.rendering.model.ElementLayoutParams;
import io.bidmachine.rendering.model.EventType;
import io.bidmachine.rendering.model.PrivacySheetParams;
import io.bidmachine.rendering.model.animation.AnimationSpec;
import io.bidmachine.util.SystemComponent;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface ActionEventHandler {
    /**
     * The timer is keyed by an element id string, the same kind of key that scheduleTimer takes.
     */
    void cancelTimer(String elementId, Function0 callback);

    void clearCache(String elementId, Function0 callback);

    void closeLink(String elementId, Function0 callback);

    /**
     * This is the only action with a Function1 callback, so the callback can be given one value
     * back.
     */
    void dispatchTrackedEvent(String source, EventType eventType, String name, List list, String extra, Function1 callback);

    void hideOverlay(String elementId, AnimationSpec animationSpec, Function0 callback);

    void loadUrl(String url, Function0 callback);

    void openLink(String url, Function0 callback);

    void openPrivacySheet(PrivacySheetParams privacySheetParams, Function0 callback);

    void openSystemView(SystemComponent systemComponent, AdState adState, Function0 callback);

    void pauseAnimation(AnimationSpec animationSpec, Function0 callback);

    void playAnimation(AnimationSpec animationSpec, Function0 callback);

    void refreshCache(String elementId, Function0 callback);

    void reportViewability(String elementId, Viewability viewability, Function0 callback);

    void resumeAnimation(AnimationSpec animationSpec, Function0 callback);

    void runSequence(String elementId, ElementLayoutParams elementLayoutParams, AnimationSpec animationSpec, Function0 callback);

    /**
     * The delay is given as a long count of milliseconds, together with the element id it belongs
     * to.
     */
    void scheduleTimer(String elementId, long milliseconds, Function0 callback);

    void setAttribute(String attribute, String value, Function0 callback);

    void setEnabled(String elementId, boolean enabled, Function0 callback);

    void setIntValue(String value, Integer elementId, Function0 callback);

    void setPriority(String priority, Integer elementId, Function0 callback);

    void setVisibility(String elementId, boolean visible, Function0 callback);

    void startAnimation(String animationName, AnimationSpec context, Function0 callback);

    void stopAnimation(AnimationSpec animationName, Function0 callback);

    void submitData(String url, String context, AdState data, Function0 callback);

    void submitForm(String url, String context, AdState data, Function0 callback);

    /**
     * Takes two longs and a float progress value before the callback, so a progress point can be
     * reported with its numbers.
     */
    void trackProgressAt(String milestone, long value, long delta, float progress, Function0 callback);
}
