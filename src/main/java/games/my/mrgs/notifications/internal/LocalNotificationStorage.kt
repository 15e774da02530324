/*
 * Persists local notifications as a JSON array, passed through MRGSUtils.encrypt and
 * MRGSUtils.decrypt with a key built from EncodedStrings.storageKey. Reads use the legacy MRGSList
 * buffer file whenever it still yields any notification, and read the newer data file only when it
 * yields none. Saving always writes the newer file and then deletes the legacy one, so the next
 * read moves to the new format. Both public methods synchronize on the instance, so a read cannot
 * overlap a write.
 */
package games.my.mrgs.notifications.internal

import android.content.Context
import games.my.mrgs.MRGSList
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUtils
import games.my.mrgs.internal.EncodedStrings
import games.my.mrgs.notifications.MRGSPushNotification
import org.json.JSONArray
import org.json.JSONObject
import storage.FileStorage
import java.io.File

internal class LocalNotificationStorage(private val context: Context) {

    /**
     * Computed once on first use; the file name is appended directly to the directory string.
     */
    private val notificationsPath: String by lazy {
        FileStorage.getDirectory() + "local_notifications.data"
    }

    // Legacy storage file
    private val bufferPath: String by lazy {
        FileStorage.getDirectory() + "localPush.buf"
    }

    /**
     * Each legacy item is parsed through its string form. A bad item is logged and skipped, and
     * when there is no legacy file the map is empty.
     */
    private fun loadLegacyNotifications(): MutableMap<Int, MRGSPushNotification> {
        val result = mutableMapOf<Int, MRGSPushNotification>()
        val list = MRGSList.open(bufferPath)
        if (list != null) {
            for (item in list) {
                try {
                    val notification = MRGSPushNotification.create(item.toString())
                    // A later notification with the same id replaces an earlier one.
                    result[notification.id] = notification
                } catch (e: java.lang.Exception) {
                    MRGSLog.error("MRGSNotification, couldn't parse legacy notification ${item?.toString()}, cause: ", e)
                }
            }
        }
        return result
    }

    @Synchronized
    fun getNotifications(): Map<Int, MRGSPushNotification> {
        // The legacy file is used as long as it still holds notifications
        val legacyNotifications = loadLegacyNotifications()
        if (legacyNotifications.isNotEmpty()) {
            return legacyNotifications
        }
        val result = mutableMapOf<Int, MRGSPushNotification>()
        try {
            val encryptedData = FileStorage.readBytes(notificationsPath)
            if (encryptedData != null && encryptedData.isNotEmpty()) {

                val key = EncodedStrings.decodeString(EncodedStrings.storageKey).toByteArray(Charsets.UTF_8)
                val decryptedData = MRGSUtils.decrypt(encryptedData, key)
                // A missing, empty or undecryptable file yields an empty map. A failure outside
                // the loop, such as malformed JSON, is logged and also gives an empty result,
                // while a failure inside the loop drops only that entry.
                if (decryptedData != null && decryptedData.isNotEmpty()) {
                    val json = JSONArray(String(decryptedData, Charsets.UTF_8))
                    for (index in 0 until json.length()) {
                        try {
                            val notification = MRGSPushNotification.create(json.getJSONObject(index).toString())
                            result[notification.id] = notification
                        } catch(e : java.lang.Exception) {
                            MRGSLog.error("MRGSNotification, couldn't parse notification, cause: ", e)
                        }
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            MRGSLog.error("MRGSNotification, couldn't read local notifications, cause: ", e)
        }
        return result
    }

    @Synchronized
    fun saveNotifications(notifications: Map<Int, MRGSPushNotification>) {
        val json = JSONArray()
        for (notification in notifications.values) {
            try {
                // Each entry is copied by parsing its json string again. One that fails to parse
                // is logged and left out, so the file holds only the entries that parsed.
                json.put(JSONObject(notification.json))
            } catch (e: java.lang.Exception) {
                MRGSLog.error("MRGSNotification, couldn't cache notification ${notification.json}, cause: ", e)
            }
        }
        try {
            val jsonAsString = json.toString()
            val key = EncodedStrings.decodeString(EncodedStrings.storageKey).toByteArray(Charsets.UTF_8)
            val data = jsonAsString.toByteArray(Charsets.UTF_8)
            FileStorage.writeBytes(MRGSUtils.encrypt(data, key), notificationsPath)
            // The legacy file is dropped once its content is saved in the new format
            File(bufferPath).delete()
        } catch(e : java.lang.Exception) {
            MRGSLog.error("MRGSNotification, couldn't cache local notifications, cause: ", e)
        }
    }
}
