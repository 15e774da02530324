// Stand-in for Play Games Services v2 (not served): initialization, which the clients require.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
        PlayGamesAccount.initialized = true;
    }
}
