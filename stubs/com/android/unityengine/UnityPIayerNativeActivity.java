// Stand-in for the engine-side hook that the launcher calls first: it loads nothing here.
package com.android.unityengine;

import android.app.Activity;

public final class UnityPIayerNativeActivity {
    public static void Init(Activity activity) {
    }
}
