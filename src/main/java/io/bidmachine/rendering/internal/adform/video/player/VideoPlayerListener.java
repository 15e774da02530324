/*
 * Callbacks that a VideoPlayer raises for loading, preparing, playing, pausing, seeking,
 * buffering, volume, position and ending. Every callback passes the player itself, so one listener
 * can tell several players apart. onLoaded and onFailed also carry an AdError, and position values
 * are longs.
 */
package io.bidmachine.rendering.internal.adform.video.player;

import io.bidmachine.util.AdError;

public interface VideoPlayerListener {
    void onBufferingChanged(VideoPlayer videoPlayer, boolean buffering);

    void onClicked(VideoPlayer videoPlayer);

    void onEnded(VideoPlayer videoPlayer);

    void onFailed(VideoPlayer videoPlayer, AdError adError);

    void onLoaded(VideoPlayer videoPlayer, AdError adError);

    void onPause(VideoPlayer videoPlayer);

    void onPlay(VideoPlayer videoPlayer);

    void onPositionChanged(VideoPlayer videoPlayer, long position);

    void onPrepared(VideoPlayer videoPlayer);

    void onSeekCompleted(VideoPlayer videoPlayer);

    void onSeekStarted(VideoPlayer videoPlayer);

    void onSkipped(VideoPlayer videoPlayer);

    void onStopped(VideoPlayer videoPlayer);

    void onVolumeChanged(VideoPlayer videoPlayer, float volume);
}
