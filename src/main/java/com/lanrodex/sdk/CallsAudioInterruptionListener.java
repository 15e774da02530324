package com.lanrodex.sdk;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

/**
 * Puts the voice session's audio settings back after an interruption such as a phone call. It
 * holds audio focus for voice, and when focus returns after a loss it restores the intended audio
 * mode and, before API 31, the speakerphone state and the Bluetooth SCO link.
 */
class CallsAudioInterruptionListener implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager mAudioManager;
    private BluetoothScoManager mBluetoothScoManager = null;
    private int mIntendedAudioMode = AudioManager.MODE_INVALID;
    private boolean mIntendedSpeakerphoneState = false;
    private boolean mInterrupted = false;

    CallsAudioInterruptionListener(AudioManager audioManager) {
        mAudioManager = audioManager;
    }

    void setBluetoothScoManager(BluetoothScoManager bluetoothScoManager) {
        mBluetoothScoManager = bluetoothScoManager;
    }

    void setIntendedAudioMode(int mode) {
        mIntendedAudioMode = mode;
    }

    void setIntendedSpeakerphoneState(boolean on) {
        mIntendedSpeakerphoneState = on;
    }

    /**
     * Also restores the settings each time an activity of the app resumes, through
     * LanrodexActivityLifecycleCallbacks.
     */
    void registerAudioInterruptionListener(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(LanrodexActivityLifecycleCallbacks.getInstance());
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
    }

    void unregisterAudioInterruptionListener(Context context) {
        mAudioManager.abandonAudioFocus(this);
        ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(LanrodexActivityLifecycleCallbacks.getInstance());
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {
            mInterrupted = true;
        } else if (mInterrupted) {
            mInterrupted = false;
            restoreAudioState();
        }
    }

    void restoreAudioState() {
        if (mIntendedAudioMode != AudioManager.MODE_INVALID && mAudioManager.getMode() != mIntendedAudioMode) {
            mAudioManager.setMode(mIntendedAudioMode);
        }
        if (Build.VERSION.SDK_INT < 31) {
            if (mAudioManager.isSpeakerphoneOn() != mIntendedSpeakerphoneState) {
                mAudioManager.setSpeakerphoneOn(mIntendedSpeakerphoneState);
            }
            if (mBluetoothScoManager != null && mBluetoothScoManager.getState() == BluetoothScoManager.State.STARTED) {
                mBluetoothScoManager.startBluetoothSco();
            }
        }
    }
}
