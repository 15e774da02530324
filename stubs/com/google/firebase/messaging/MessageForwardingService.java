// Stand-in for MessageForwardingService from Firebase's Unity messaging library (not served): it
// records each intent that is handed to it, in order.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class MessageForwardingService extends Service {
    public static final List<Intent> FORWARDED = new ArrayList<>();

    public static void enqueueWork(Context context, Intent intent) {
        synchronized (FORWARDED) {
            FORWARDED.add(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
