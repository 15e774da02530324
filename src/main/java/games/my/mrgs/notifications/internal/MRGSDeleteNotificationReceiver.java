/*
 * Handles a broadcast by removing the notification group named by its group_id extra from
 * PushGroupingStorage, setting the app context first if none is set yet.
 */
package games.my.mrgs.notifications.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;

public class MRGSDeleteNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(context);
        }

        // A missing extra yields -1, which the check skips; group 0 is still removed.
        int groupId = intent.getIntExtra("group_id", -1);

        if (groupId >= 0) {
            PushGroupingStorage
                    .getInstance(context)
                    .removeGroup(groupId);
        }
    }
}
