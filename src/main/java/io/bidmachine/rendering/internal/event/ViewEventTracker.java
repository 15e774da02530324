/*
 * Tracks events in an ad view's life: load, ready, impression, close, play, pause, buffer, stall,
 * seek, progress, completion, skip, replay, mute and expand or collapse. It can also record
 * free-form events, error codes and system component events against an AdState, and it gives an
 * event id through getEventId.
 */
package io.bidmachine.rendering.internal.event;

import io.bidmachine.rendering.model.AdState;
import io.bidmachine.util.SystemComponent;

public interface ViewEventTracker {
    String getEventId();

    void onBuffer();

    void onClose();

    void onCollapse();

    void onComplete();

    void onExpand();

    void onImpression();

    void onLoad();

    void onMute();

    void onMuteChanged(boolean muted);

    void onPause();

    void onPlay();

    void onPositionChanged(Integer position);

    /**
     * Takes both position and duration as longs, so the share of the media played can be worked
     * out from one call.
     */
    void onProgress(long position, long duration);

    void onReady();

    void onReplay();

    void onSeek(Integer position);

    void onSkip();

    void onStalled();

    void onUnmute();

    void reportComponentEvent(SystemComponent systemComponent, AdState adState);

    void trackErrorCode(int errorCode, AdState adState);

    void trackEvent(String event, AdState adState);
}
