/*
 * Wraps a video player that gives out its View, its playback controls, its volume and its
 * duration. It also takes on the IntegerAcceptor, MediaControl and Notifiable contracts, and it
 * reports events to the listener given through setListener.
 */
package io.bidmachine.rendering.internal.adform.video.player;

import android.net.Uri;
import android.view.View;

import io.bidmachine.rendering.internal.IntegerAcceptor;
import io.bidmachine.rendering.internal.MediaControl;
import io.bidmachine.rendering.internal.Notifiable;

public interface VideoPlayer extends IntegerAcceptor, MediaControl, Notifiable {
    void destroy();

    long getDuration();

    View getView();

    float getVolume();

    void pause();

    void play();

    void prepare();

    void setListener(VideoPlayerListener videoPlayerListener);

    void setSource(Uri uri);
}
