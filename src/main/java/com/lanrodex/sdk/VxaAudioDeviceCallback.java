package com.lanrodex.sdk;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

/**
 * Reports the routes again whenever an audio device is connected or disconnected.
 */
class VxaAudioDeviceCallback extends AudioDeviceCallback {
    private final AudioChangeListener mAudioChangeListener;

    VxaAudioDeviceCallback(AudioChangeListener audioChangeListener) {
        mAudioChangeListener = audioChangeListener;
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        mAudioChangeListener.checkAudioRouteAndApplyChanges();
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        mAudioChangeListener.checkAudioRouteAndApplyChanges();
    }
}
