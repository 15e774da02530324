/*
 * Buffers notification callbacks that arrive before the app has registered a listener and replays
 * them once one is set. Each delegate wrapper keeps pending events in memory and rewrites them,
 * encrypted, to its own file in the FileStorage directory on every buffered event. It loads that
 * file once in its constructor, deletes it right after, and deletes it again after a replay.
 * setDelegate with a non-null listener releases the buffer, while null makes later events buffer
 * again. The permission wrapper holds back a single result the same way without a file, and the
 * push token is kept encrypted in token.dat behind a static cache that getToken fills on demand.
 */
package games.my.mrgs.notifications;

import android.util.Log;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.internal.EncodedStrings;
import games.my.mrgs.internal.MRGServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import storage.FileStorage;
import storage.StringUtils;

public final class MRGSPushNotificationHandler {

    private static final String logTag = "[" + MRGSPushNotificationHandler.class.getSimpleName() + "] ";

    public interface MRGSPushNotificationDelegate {
        void clickOnNotification(int notify_id, String title, String message, MRGSMap developerPayload, boolean isLocal);

        void receivedNotification(int notify_id, String title, String message, MRGSMap developerPayload, boolean isLocal);
    }

    public interface MRGSPushNotificationGroupDelegate {
        void clickOnNotificationGroup(int groupId, List<Integer> notificationIds, List<MRGSMap> developerPayloads, boolean isLocal);
    }

    // This class wraps the listener call to implement the logic to define what delegate's methods must be called
    // - when delegate is not created a notification should be saved as pending notification and it'll be called as
    // soon as an delegate has been set
    // - when delegate is created it will be called instantly
    public static class MRGSPushNotificationDelegateWrappter implements MRGSPushNotificationDelegate {

        /**
         * Built as prefix plus a fixed suffix, so the static instance created with "Push" uses
         * PushpendingNotifications.buf; load, save and clear all use this one name.
         */
        private final String storageFileName;

        /**
         * Null until setDelegate receives a listener; while it is null, every callback is buffered
         * instead of forwarded.
         */
        private MRGSPushNotificationDelegate delegate;
        /**
         * Events are kept in arrival order; the synchronized wrapper guards single adds, and
         * replay locks on the list itself.
         */
        private final List<PendingNotify> pendingNotifications;

        /**
         * Replays buffered events in arrival order through the new delegate, then empties the list
         * and deletes the file so they are not replayed again. A replayed click also forwards its
         * payload to the service, as a live click does. The click metric is not recorded again,
         * because replay calls the delegate directly and bypasses clickOnNotification.
         */
        public void setDelegate(MRGSPushNotificationDelegate delegate) {
            MRGSLog.d("PushNotifications setDelegateEx " + delegate);

            this.delegate = delegate;

            if ((delegate != null) && !pendingNotifications.isEmpty()) {
                MRGSLog.d(String.format("PushNotifications setDelegateEx has %d pending notifications. Sending to delegate ",
                        pendingNotifications.size()));

                // Iterating a Collections.synchronizedList needs manual locking on the list, and
                // holding the lock also makes a concurrent add wait until the clear below has run.
                synchronized (pendingNotifications) {
                for (PendingNotify notification : pendingNotifications) {
                    switch (notification._method) {
                        case CLICK_NOTIFICATION:
                            MRGSLog.d("PushNotifications ex notify click");
                            this.delegate.clickOnNotification(notification._idNotify, notification._title, notification._msg, notification._developerPayload, notification._isLocal);
                            forwardToService(notification._developerPayload);
                            break;
                        case RECEIVED_NOTIFICATION:
                            MRGSLog.d("PushNotifications ex notify receive");
                            this.delegate.receivedNotification(notification._idNotify, notification._title, notification._msg, notification._developerPayload, notification._isLocal);
                            break;
                    }
                }

                pendingNotifications.clear();
                }

                MRGSPushNotificationHandler.clearStore(storageFileName);
            }
        }

        /**
         * Restores events buffered by a previous run, then deletes the file. From then on they
         * live only in memory until the next buffered event rewrites the whole list to the file.
         */
        public MRGSPushNotificationDelegateWrappter(String storagePrefix) {
            storageFileName = storagePrefix + "pendingNotifications.buf";

            pendingNotifications = Collections.synchronizedList(new ArrayList<PendingNotify>());

            //load pending events
            List loadedNotifies = loadPendingList(storageFileName);

            if (loadedNotifies != null) {
                pendingNotifications.addAll(loadedNotifies);
                MRGSLog.d("PushNotifications addAll size: " + pendingNotifications.size());
            }

            //clearing store
            MRGSPushNotificationHandler.clearStore(storageFileName);
        }

        @Override
        public void clickOnNotification(int notify_id, String title, String message, MRGSMap developerPayload, boolean isLocal) {
            //record click metric
            MRGSMetrics.addMetric(-7, 1, 0, notify_id);

            // save to local store if no one create delegate at current moment
            if (null == delegate) {
                MRGSLog.d("PushNotifications clickOnNotificationGroup store");

                pendingNotifications.add(new PendingNotify(notify_id, title, message, developerPayload, isLocal, PendingNotify.METHOD.CLICK_NOTIFICATION));

                //save state of pending events
                MRGSPushNotificationHandler.saveList(pendingNotifications, storageFileName);
            }

            if (null != delegate) {
                MRGSLog.d("PushNotifications clickOnNotificationGroup to extended delegate");
                delegate.clickOnNotification(notify_id, title, message, developerPayload, isLocal);
                // A buffered click forwards its payload to the service when it is replayed.
                forwardToService(developerPayload);
            }
        }

        @Override
        public void receivedNotification(int notification_id, String title, String message, MRGSMap developerPayload, boolean isLocal) {
            if (null == delegate) {
                MRGSLog.d("PushNotifications receivedNotification store");

                pendingNotifications.add(new PendingNotify(notification_id, title, message, developerPayload, isLocal, PendingNotify.METHOD.RECEIVED_NOTIFICATION));

                //save state of pending events
                MRGSPushNotificationHandler.saveList(pendingNotifications, storageFileName);
            }

            if (null != delegate) {
                MRGSLog.d("PushNotifications receivedNotification to extended delegate");
                delegate.receivedNotification(notification_id, title, message, developerPayload, isLocal);
            }
        }

        /**
         * The MRGService singleton is cast to MRGServiceImpl, so this throws ClassCastException if
         * the instance is of another type.
         */
        private void forwardToService(MRGSMap developerPayload) {
            MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
            service.sendRequest(developerPayload);
        }


        /**
         * Serializable so saveList can write the list with ObjectOutputStream. If a payload map
         * can't be serialized, saveList catches the resulting IOException and logs it, and no file
         * is written.
         */
        private static class PendingNotify implements Serializable {

            final int _idNotify;
            final String _title;
            final String _msg;
            final boolean _isLocal;
            final METHOD _method;

            final MRGSMap _developerPayload;

            /**
             * Chooses which delegate callback setDelegate calls when the event is replayed.
             */
            enum METHOD {
                CLICK_NOTIFICATION,
                RECEIVED_NOTIFICATION,
            }

            PendingNotify(int notifyId, String title, String msg, MRGSMap developerPayload, boolean isLocal, METHOD method) {
                _idNotify = notifyId;
                _title = title;
                _msg = msg;
                _isLocal = isLocal;
                _method = method;
                _developerPayload = developerPayload;
            }
        }

    }


    /**
     * Same buffer-and-replay scheme for grouped clicks, but with an unsynchronized list, no click
     * metric and no forwarding of payloads to the service.
     */
    public static class MRGSPushNotificationGroupDelegateWrapper implements MRGSPushNotificationGroupDelegate {

        private final LinkedList<PendingNotification> pendingNotifications;
        private MRGSPushNotificationGroupDelegate delegate;
        private final String storageFileName;

        public MRGSPushNotificationGroupDelegateWrapper(String storagePrefix) {
            storageFileName = storagePrefix + "pendingGroupNotifications.buf";

            pendingNotifications = new LinkedList<>();

            //load pending events
            List loadedNotifies = loadPendingList(storageFileName);
            if (loadedNotifies != null) {
                pendingNotifications.addAll(loadedNotifies);
            }

            //clearing store
            MRGSPushNotificationHandler.clearStore(storageFileName);
        }

        // If delegate wasn't create at time when click on notification, we need to save this event and send it later.
        @Override
        public void clickOnNotificationGroup(int groupId, List<Integer> notificationIds,
                                             List<MRGSMap> developerPayload, boolean isLocal) {
            if (null == delegate) {
                MRGSLog.d("MRGSPushNotificationGroupDelegateWrapper clickOnNotificationGroup store pending notification");
                // The caller's lists are stored by reference, not copied, and the whole buffer is
                // saved right after.
                pendingNotifications.add(new PendingNotification(groupId, notificationIds, developerPayload, isLocal));

                //save state of pending events
                MRGSPushNotificationHandler.saveList(pendingNotifications, storageFileName);
            }

            if (null != delegate) {
                MRGSLog.d("MRGSPushNotificationGroupDelegateWrapper clickOnNotificationGroup to extended delegate");
                delegate.clickOnNotificationGroup(groupId, notificationIds, developerPayload, isLocal);
            }
        }

        /**
         * Passes every buffered group click to the new delegate in arrival order, then clears the
         * list and deletes the file. With a null delegate nothing is replayed and later clicks are
         * buffered again.
         */
        public void setDelegate(MRGSPushNotificationGroupDelegate delegate) {
            MRGSLog.d("MRGSPushNotificationGroupDelegateWrapper setDelegate " + delegate);

            this.delegate = delegate;

            if ((delegate != null) && !pendingNotifications.isEmpty()) {
                MRGSLog.d(String.format("MRGSPushNotificationGroupDelegateWrapper setDelegate has %d pending notifications. Sending to delegate ",
                        pendingNotifications.size()));

                for (PendingNotification notification : pendingNotifications) {
                    delegate.clickOnNotificationGroup(notification._groupId, notification._notificationIds,
                            notification._developerPayload, notification._isLocal);
                }

                pendingNotifications.clear();

                MRGSPushNotificationHandler.clearStore(storageFileName);
            }
        }

        private static class PendingNotification implements Serializable {

            final int _groupId;
            final List<Integer> _notificationIds;
            final boolean _isLocal;

            final List<MRGSMap> _developerPayload;

            public PendingNotification(int groupId, List<Integer> notificationIds, List<MRGSMap> developerPayload, boolean isLocal) {
                _groupId = groupId;
                _notificationIds = notificationIds;
                _isLocal = isLocal;
                _developerPayload = developerPayload;
            }
        }
    }

    public interface NotificationFilter {
        boolean filter(MRGSPushNotification notification, boolean isDirect);
    }

    /**
     * Holds back the permission result until a listener is set. Only the latest result is kept, so
     * two results arriving before setListener deliver just the second.
     */
    public static class NotificationPermissionWrapper implements MRGSNotificationPermissionListener {

        /**
         * Null means no result is waiting; the boxed type lets a pending false be told apart from
         * no result.
         */
        private Boolean _pendingResult;

        private MRGSNotificationPermissionListener listener;

        @Override
        public void onGrandNotificationsResult(boolean granted) {
            if (null == listener) {
                _pendingResult = granted;
            } else {
                listener.onGrandNotificationsResult(granted);
            }
        }

        public void setListener(MRGSNotificationPermissionListener listener) {
            MRGSLog.d("PushNotificationCenterAuthorization set listener: " + listener);
            this.listener = listener;
            // The held result is delivered once and then dropped, so setting another listener
            // later does not repeat it.
            if ((null != listener) && (_pendingResult != null)) {
                listener.onGrandNotificationsResult(_pendingResult);
                _pendingResult = null;
            }
        }
    }

    /**
     * Created during class initialization, so the first use of this class already loads and
     * deletes PushpendingNotifications.buf.
     */
    private static MRGSPushNotificationDelegateWrappter delegateWrapper = new MRGSPushNotificationDelegateWrappter("Push");

    /**
     * Returns the wrapper rather than the app's listener, so notification code always goes through
     * the buffering path.
     */
    public static MRGSPushNotificationDelegate getDelegate() {
        return delegateWrapper;
    }

    public static void setDelegate(MRGSPushNotificationDelegate delegate) {
        delegateWrapper.setDelegate(delegate);
    }

    static void clearStore(String fileName) {
        resetStore(fileName);
    }

    static String getTokenFilePath() {
        return FileStorage.getDirectory() + "token.dat";
    }

    /**
     * Returns an empty string when token.dat can't be read or decryption yields null. It decodes
     * with the default charset, which is the one saveToken encodes with.
     */
    static String loadToken() {
        String value = "";

        byte[] loadData = FileStorage.readBytes(getTokenFilePath());
        if (null == loadData) return value;

        byte[] descrypted = MRGSUtils.decrypt(loadData, EncodedStrings.decodeString(EncodedStrings.tokenStoreKey).getBytes());

        if (null == descrypted) return value;

        value = new String(descrypted, Charset.defaultCharset());

        return value;
    }

    /**
     * Reverses saveList: reads the file, decrypts it with the pending-store key and deserializes
     * one object as a List. Any failure returns null, and deserialization errors are logged.
     */
    private static List loadPendingList(String storageFileName) {

        List list = null;

        MRGSLog.d("PushNotifications load: " + storageFileName);

        byte[] loadData = FileStorage.readBytes(FileStorage.getDirectory() + storageFileName);
        if (null == loadData) return list;

        byte[] descrypted = MRGSUtils.decrypt(loadData, EncodedStrings.decodeString(EncodedStrings.pendingStoreKey).getBytes());
        if (null == descrypted) return list;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(descrypted);
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (List) ois.readObject();
        } catch (Exception e) {
            Log.e("MRGService", e.getMessage(), e);
        }

        return list;
    }

    /**
     * Serializes the whole list, encrypts it with the pending-store key and overwrites the file.
     * An IOException during serialization is logged and nothing is written.
     */
    private static void saveList(List list, String storeFileName) {
        MRGSLog.d("PushNotifications save size: " + list.size());

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(bos);
            oos.writeObject(list);


            byte[] crypted = MRGSUtils.encrypt(bos.toByteArray(), EncodedStrings.decodeString(EncodedStrings.pendingStoreKey).getBytes());
            FileStorage.writeBytes(crypted, FileStorage.getDirectory() + storeFileName);

        } catch (IOException e) {
            MRGSLog.error(e);
        }

    }

    /**
     * The result of File.delete is ignored, so a missing file is not treated as an error.
     */
    private static void resetStore(String storeFileName) {
        MRGSLog.d("PushNotifications reset store");

        new File(FileStorage.getDirectory() + storeFileName).delete();
    }

    /**
     * Empty means not loaded yet; while it stays empty, getToken re-reads the file on every call.
     */
    private static String token = "";

    public static String getToken() {
        if (StringUtils.isEmpty(token)) {
            token = loadToken();
        }

        return token;
    }

    /**
     * Keeps the token that was sent to the server, encrypted in the file that loadToken reads.
     */
    public static void saveToken(String value) {
        // Uses the same key and charset as loadToken, so the round trip returns the same string.
        // The file is written before the cache is updated.
        byte[] crypted = MRGSUtils.encrypt(value.getBytes(Charset.defaultCharset()), EncodedStrings.decodeString(EncodedStrings.tokenStoreKey).getBytes());
        FileStorage.writeBytes(crypted, getTokenFilePath());
        token = value;
    }
}
