/*
 * Builds the callback the share chooser fires when the user picks a target, and turns that
 * broadcast into a SHARED result for a static listener. createResultSender wraps an explicit
 * broadcast to this receiver in a mutable PendingIntent, so the chooser can add the chosen
 * component as an extra. onReceive passes that component, flattened to a string, to
 * shareResultListener once and then clears it, so a listener must be set again before each share.
 */
package games.my.mrgs.internal;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.utils.optional.BiConsumer;

public class MRGSShareBroadcastReceiver extends BroadcastReceiver {
    /**
     * This is the single pending listener; while it is null, onReceive logs and returns without
     * producing a result.
     */
    @Nullable
    static BiConsumer<Object, MRGSError> shareResultListener;

    public static IntentSender createResultSender(@NonNull final Context context) {
        final Intent broadcast = new Intent(context, MRGSShareBroadcastReceiver.class);
        broadcast.setAction(Intent.ACTION_SEND);
        broadcast.setAction(Intent.ACTION_SEND_MULTIPLE);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 5743,
                broadcast, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return pendingIntent.getIntentSender();
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (shareResultListener == null) {
            MRGSLog.d("MRGSShareBroadcastReceiver, shareResultListener is null.");
            return;
        }
        final ComponentName chosenComponent = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        // A missing component still produces SHARED, just with a null target name.
        final String targetApp = chosenComponent != null ? chosenComponent.flattenToString() : null;
        MRGSLog.d("MRGSShareBroadcastReceiver, target app result: " + targetApp);
        shareResultListener.accept(
                new ShareResult(MRGSShareResult.Status.SHARED, targetApp),
                null
        );
        shareResultListener = null;
    }
}
