// Stand-in for the Unity engine's player class of the same name: only the members the project calls.
package com.unity3d.player;

import android.content.Context;

public class UnityPlayerForActivityOrService extends UnityPlayer {
    public UnityPlayerForActivityOrService(Context context) {
        super(context);
    }

    public static class SynchronizationTimeout {
        static int timeoutMillis;

        public static void setTimeoutForAll(int millis) {
            timeoutMillis = millis;
        }
    }
}
