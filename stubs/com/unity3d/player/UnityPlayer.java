// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer): not the engine, only the
// members the project calls. It is a plain view, and UnitySendMessage prints and keeps each message.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    /** Every message sent to the engine, as "object.method(value)", in order. */
    public static final List<String> SENT = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        // the engine's view takes the focus: it receives the game's key and pointer input
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        synchronized (SENT) {
            SENT.add(line);
        }
        System.out.println("UNITY: " + line);
    }

    public View getView() {
        return this;
    }

    public void destroy() {
        if (getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) getParent()).removeView(this);
        }
    }
}
