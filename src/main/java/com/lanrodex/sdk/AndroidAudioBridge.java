package com.lanrodex.sdk;

import android.content.Context;
import android.os.Build;

import com.lanrodex.sdk.jni.IAndroidAudioBridge;
import com.lanrodex.sdk.jni.VxaAudioProcessingMode;
import com.lanrodex.sdk.jni.VxaRenderRoute;

/**
 * The Java side of the voice library's audio bridge. Creating it hands the app's context to
 * AudioChangeListener and connects it to the native library as the director of
 * IAndroidAudioBridge, so each call the library makes on the bridge reaches AudioChangeListener.
 */
public class AndroidAudioBridge extends IAndroidAudioBridge {
    private final AudioChangeListener mAudioChangeListener = AudioChangeListener.getInstance();

    public AndroidAudioBridge(Context context) {
        mAudioChangeListener.setContext(context.getApplicationContext());
    }

    @Override
    public void setSpeakerphoneEnabled(boolean enable) {
        mAudioChangeListener.setSpeakerphoneEnabled(enable);
    }

    @Override
    public boolean setCommunicationDevice(VxaRenderRoute route) {
        return mAudioChangeListener.setCommunicationDevice(route);
    }

    @Override
    public void clearCommunicationDevice() {
        mAudioChangeListener.clearCommunicationDevice();
    }

    @Override
    public VxaRenderRoute getCommunicationDevice() {
        return mAudioChangeListener.getCommunicationDevice();
    }

    @Override
    public boolean connectBluetoothSco() {
        return mAudioChangeListener.connectBluetoothSCO();
    }

    @Override
    public void disconnectBluetoothSco() {
        mAudioChangeListener.disconnectBluetoothSCO();
    }

    @Override
    public int getAndroidAPIVersion() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public void registerAudioRouteChangeListeners() {
        mAudioChangeListener.registerAudioRouteChangeListeners();
    }

    @Override
    public void unregisterAudioRouteChangeListeners() {
        mAudioChangeListener.unregisterAudioRouteChangeListeners();
    }

    @Override
    public void registerAudioInterruptionListener() {
        mAudioChangeListener.registerAudioInterruptionListener();
    }

    @Override
    public void unregisterAudioInterruptionListener() {
        mAudioChangeListener.unregisterAudioInterruptionListener();
    }

    @Override
    public void setAudioProcessingMode(VxaAudioProcessingMode mode) {
        mAudioChangeListener.setAudioManagerMode(mode);
    }
}
