package com.lanrodex.sdk;

import android.content.Context;
import android.media.AudioManager;

/**
 * Starts and stops the Bluetooth SCO link that carries voice to a headset before Android 12
 * (API 31), where the communication device takes its place.
 */
class BluetoothScoManager {
    enum State { STARTED, STOPPED, UNAVAILABLE }

    private final AudioManager mAudioManager;
    private State mState = State.STOPPED;

    BluetoothScoManager(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * UNAVAILABLE when the device cannot use SCO outside a phone call.
     */
    State startBluetoothSco() {
        if (!mAudioManager.isBluetoothScoAvailableOffCall()) {
            return State.UNAVAILABLE;
        }
        mAudioManager.startBluetoothSco();
        mAudioManager.setBluetoothScoOn(true);
        mState = State.STARTED;
        return mState;
    }

    void stopBluetoothSco() {
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.stopBluetoothSco();
        mState = State.STOPPED;
    }

    State getState() {
        return mState;
    }
}
