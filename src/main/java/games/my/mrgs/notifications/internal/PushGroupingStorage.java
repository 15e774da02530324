/*
 * Process-wide store of notification groups keyed by integer group id, persisted as three
 * encrypted, serialized files. For each group, three parallel maps hold lists of messages,
 * notification ids and payloads. addMessage prepends to all three, so one notification sits at the
 * same index in each list. getInstance loads the maps once from FileStorage's directory. Each
 * change made through addMessage, removeGroup or clearAll rewrites all three files. The getters
 * hand out the live stored lists rather than copies.
 */
package games.my.mrgs.notifications.internal;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.internal.EncodedStrings;

import storage.FileStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Notifications grouping object
 */
class PushGroupingStorage {

    /**
     * Created lazily by getInstance. The class monitor guards both creation and the first load.
     */
    private static PushGroupingStorage instance;

    /**
     * Maps a group id to a List of message strings, newest first.
     */
    private final Map messagesByGroup = new Hashtable();
    /**
     * Maps a group id to a List of Integer notification ids, newest first.
     */
    private final Map idsByGroup = new Hashtable();
    /**
     * Maps a group id to a List of MRGSMap payloads, newest first.
     */
    private final Map payloadsByGroup = new Hashtable();

    /**
     * File names are appended directly to this prefix, with no separator added.
     */
    private String storageDir = null;

    private PushGroupingStorage() {}

    static synchronized PushGroupingStorage getInstance(Context context) {
        if (instance == null) {
            MRGSLog.d("MRGSPushNotificationGrouping instance has been created");
            instance = new PushGroupingStorage();
            // storageDir must be set before load, because load builds each file path from it.
            instance.storageDir = FileStorage.getDirectory();
            instance.load();
        }
        return instance;
    }

    private void load() {
        Map messages = readGroupMap(storageDir + "push_groups_msgs.dat");
        // Each map is cleared and then filled on its own, so one unreadable file leaves only that
        // map empty while the other two can still load.
        messagesByGroup.clear();
        if (messages != null) {
            messagesByGroup.putAll(messages);
        }

        Map ids = readGroupMap(storageDir + "push_groups_ids.dat");
        idsByGroup.clear();
        if (ids != null) {
            idsByGroup.putAll(ids);
        }

        Map payloads = readGroupMap(storageDir + "push_group_payloads.dat");
        payloadsByGroup.clear();
        if (payloads != null) {
            payloadsByGroup.putAll(payloads);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map readGroupMap(String key) {
        // Null bytes from FileStorage make the method return null without any decryption.
        byte[] data = FileStorage.readBytes(key);
        Map ret = null;
        if(data != null) {
            boolean failure = true;
            // Uses the same key as writeGroupMap. A null decryption result also yields null.
            byte[] obs = MRGSUtils.decrypt(data, EncodedStrings.decodeString(EncodedStrings.encodedStorageKey).getBytes());

            if(obs != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(obs);
                try {
                    ObjectInputStream ois = new ObjectInputStream(bis);
                    ret = (Map)ois.readObject();
                    ois.close();
                    failure = false;
                } catch (Throwable e1) {
                    Log.e("MRGService", e1.getMessage(), e1);
                }
            }

            if(!failure) {
                return ret;
            }
            else return null;
        }

        return null;
    }

    /**
     * A serialization failure is logged, and the previous file is kept.
     */
    private static void writeGroupMap(Map map, String key) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(bos);
        } catch (IOException e2) {
            Log.e("MRGService", e2.getMessage(), e2);
        }

        if(oos != null) {
            try {
                oos.writeObject(map);
                oos.close();
            } catch (IOException e) {
                Log.e("MRGService", e.getMessage(), e);
                return;
            }
        }

        byte[] m = bos.toByteArray();
        // The key must stay identical to the one in readGroupMap, or the saved groups can no
        // longer be loaded.
        byte[] c = MRGSUtils.encrypt(m, EncodedStrings.decodeString(EncodedStrings.encodedStorageKey).getBytes());
        FileStorage.writeBytes(c, key);
    }

    /**
     * Writes all three files even when only one map changed.
     */
    private void save() {
        writeGroupMap(messagesByGroup, storageDir + "push_groups_msgs.dat");
        writeGroupMap(idsByGroup, storageDir + "push_groups_ids.dat");
        writeGroupMap(payloadsByGroup, storageDir + "push_group_payloads.dat");
    }

    @SuppressWarnings("unchecked")
    void addMessage(int groupId, int id, MRGSMap payload, String msg) {
        // Group id 0 is never stored, and the call returns before logging.
        if(groupId == 0) return;
        MRGSLog.d(String.format("MRGSPushNotificationGrouping add message: { group: %d, id: %d, msg: %s }", groupId, id, msg));
        if (!messagesByGroup.containsKey(groupId)) {
            messagesByGroup.put(groupId, new ArrayList<String>());
        }
        ((List)messagesByGroup.get(groupId)).add(0, msg);
        if (!idsByGroup.containsKey(groupId)) {
            idsByGroup.put(groupId, new ArrayList<Integer>());
        }
        ((List)idsByGroup.get(groupId)).add(0, id);
        if (!payloadsByGroup.containsKey(groupId)) {
            payloadsByGroup.put(groupId, new ArrayList<MRGSMap>());
        }
        ((List)payloadsByGroup.get(groupId)).add(0, payload);
        // Every add rewrites all three files synchronously before it returns.
        save();
    }

    void clearAll(Context context) {
        MRGSLog.d("MRGSPushNotificationGrouping clear all");
        messagesByGroup.clear();
        idsByGroup.clear();
        payloadsByGroup.clear();
        save();
        // The stored data is cleared and saved before notifications are cancelled. A failure while
        // getting the manager or cancelling is only logged.
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Throwable e) {
            MRGSLog.error(e);
        }
    }

    @SuppressWarnings("unchecked")
    List getIds(int groupId) {
        // Returns the stored list itself, so a caller's changes alter the store without being
        // saved. A missing group gets a new empty list that is not stored.
        if (idsByGroup.containsKey(groupId)) {
            return (List<Integer>)idsByGroup.get(groupId);
        }
        return new ArrayList();
    }

    @SuppressWarnings("unchecked")
    List getMessages(int groupId) {
        if (messagesByGroup.containsKey(groupId)) {
            return (List<String>)messagesByGroup.get(groupId);
        }
        return new ArrayList();
    }

    List getPayloads(int groupId) {
        if(payloadsByGroup.containsKey(groupId)) {
            return (List)payloadsByGroup.get(groupId);
        }
        return new ArrayList();
    }


    /**
     * Returns the last element, which is the oldest id because addMessage prepends. With ids added
     * as 7 and then 9, the list is [9, 7] and the result is 7.
     */
    int getLastId(int groupId) {
        if(idsByGroup.containsKey(groupId)) {
            final List ids = (List)idsByGroup.get(groupId);
            // A missing group and an empty list both give 0.
            if (ids.size() == 0) return 0;
            final Integer id = (Integer)ids.get(ids.size() - 1);
            return id.intValue();
        }

        return 0;
    }

    boolean hasGroup(int groupId) {
        // Checks only the id map, so a group whose lists were loaded separately is judged by its
        // ids alone.
        return idsByGroup.containsKey(groupId);
    }

    void removeGroup(int groupId) {
        // Group 0 is skipped, matching addMessage, so nothing is logged or saved.
        if(groupId == 0) return;
        MRGSLog.d("MRGSPushNotificationGrouping remove group " + groupId);
        messagesByGroup.remove(groupId);
        idsByGroup.remove(groupId);
        payloadsByGroup.remove(groupId);
        save();
    }
}
