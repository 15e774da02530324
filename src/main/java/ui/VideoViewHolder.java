package ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;

import resources.Ids;
import resources.Layouts;

/**
 * A showcase item with a video: the image shows until the video file is there and playing. The
 * video loops muted.
 */
public class VideoViewHolder extends ContentViewHolder {
    private final VideoView video;
    private File videoFile;
    private boolean playing;

    public VideoViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(Layouts.showcaseVideoItem, parent, false));
        video = itemView.findViewById(Ids.itemVideo);
        video.setOnPreparedListener(player -> {
            player.setLooping(true);
            player.setVolume(0f, 0f);
        });
    }

    public void setVideoFile(File file) {
        if (file == null || file.equals(videoFile)) {
            return;
        }
        videoFile = file;
        video.setVideoPath(file.getAbsolutePath());
        if (playing) {
            play();
        }
    }

    public void play() {
        playing = true;
        if (videoFile != null) {
            video.setVisibility(View.VISIBLE);
            image.setVisibility(View.INVISIBLE);
            video.start();
        }
    }

    public void stop() {
        playing = false;
        video.stopPlayback();
        videoFile = null;
        video.setVisibility(View.GONE);
        image.setVisibility(View.VISIBLE);
    }
}
