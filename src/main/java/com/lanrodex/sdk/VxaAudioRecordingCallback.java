package com.lanrodex.sdk;

import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.util.Log;

import java.util.List;

/**
 * Logs each change in the app's active recordings, that is when voice capture starts or stops.
 */
class VxaAudioRecordingCallback extends AudioManager.AudioRecordingCallback {
    @Override
    public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
        Log.i("Lanrodex AudioRecording", "Active recordings: " + configs.size());
    }
}
