package com.lanrodex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports the routes again when an audio broadcast arrives. AudioChangeListener listens through
 * VxaAudioDeviceCallback instead and never creates one.
 */
class VxaAudioChangeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AudioChangeListener.getInstance().checkAudioRouteAndApplyChanges();
    }
}
