/*
 * Persists the local push notifications as a map from id to notification. The current format is an
 * encrypted JSON array, and loading also reads an older list file. loadNotifications prefers the
 * legacy file whenever it yields any entry. saveNotifications always writes the encrypted file and
 * then deletes the legacy one, so the first save after an upgrade completes the migration. Both
 * methods are synchronized on the instance, so a load never sees a half-written save.
 */
package games.my.mrgs.notifications.internal

import android.content.Context
import files.FileUtils
import games.my.mrgs.CipherUtils
import games.my.mrgs.MRGSList
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.StringObfuscator
import games.my.mrgs.notifications.MRGSPushNotification
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

internal class NotificationStorage(private val context: Context) {

    /**
     * The encrypted JSON array of notification objects that saveNotifications writes.
     */
    private val cacheFilePath by lazy {
        "${FileUtils.getFilesDirPath(context)}local_notifications.data"
    }

    private val legacyCacheFilePath by lazy {
        "${FileUtils.getFilesDirPath(context)}localPush.buf"
    }

    /**
     * An entry that fails to parse is logged and skipped. A repeated id keeps the last entry read.
     */
    private fun readLegacyNotifications(): MutableMap<Int, MRGSPushNotification> {
        // legacy
        val notifications = mutableMapOf<Int, MRGSPushNotification>()
        MRGSList.open(legacyCacheFilePath)?.let { list ->
            for (jStr in list) {
                try {
                    val localNotification = MRGSPushNotification.create(jStr.toString())
                    notifications[localNotification.id] = localNotification
                } catch (e: Exception) {
                    MRGSLog.error("MRGSNotification, couldn't parse legacy notification $jStr, cause: ", e)
                }
            }
        }
        return notifications
    }

    @Synchronized
    fun loadNotifications(): Map<Int, MRGSPushNotification> {
        // legacy
        val notifications = readLegacyNotifications()
        // While the legacy file has any parsable entry, the encrypted file is not read at all,
        // even if it holds newer data.
        if (notifications.isNotEmpty()) {
            return notifications
        }
        val localNotifications = mutableMapOf<Int, MRGSPushNotification>()
        try {
            val data = FileUtils.readBytes(cacheFilePath)
            // A missing or empty file yields an empty map.
            data?.takeIf { it.isNotEmpty() }?.let {
                // The key must be derived the same way as in saveNotifications, or decryption
                // fails.
                val pwd = StringObfuscator.show_encript_string(StringObfuscator.encryptedKey).toByteArray()
                val json = CipherUtils.decrypt(data, pwd)
                if (json != null && json.isNotEmpty()) {
                    val strJArr = String(json)
                    val jArr = JSONArray(strJArr)
                    // One bad element skips only itself. For a duplicate id, the later element
                    // replaces the earlier one.
                    for (i in 0 until jArr.length()) {
                        try {
                            val localNotification =
                                MRGSPushNotification.create(jArr.getJSONObject(i).toString())
                            localNotifications[localNotification.id] = localNotification
                        } catch (e: Exception) {
                            MRGSLog.error("MRGSNotification, couldn't parse notification, cause: ", e)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A failure in decryption or in parsing the array returns whatever entries were
            // collected before it, possibly none.
            MRGSLog.error("MRGSNotification, couldn't read local notifications, cause: ", e)
        }
        return localNotifications
    }

    @Synchronized
    fun saveNotifications(notifications: Map<Int, MRGSPushNotification>) {
        val jArr = JSONArray()
        for (notification in notifications.values) {
            try {
                // A notification whose json is not a valid object is left out, so the next save
                // drops it from the file.
                jArr.put(JSONObject(notification.json))
            } catch (e: Exception) {
                MRGSLog.error("MRGSNotification, couldn't cache notification ${notification.json}, cause: ", e)
            }
        }

        try {
            val jStr = jArr.toString()
            val pwd = StringObfuscator.show_encript_string(StringObfuscator.encryptedKey).toByteArray()
            val data = CipherUtils.encrypt(jStr.toByteArray(), pwd)
            // The whole file is replaced with the given map, so the caller must pass every
            // notification it wants kept.
            FileUtils.writeBytes(data, cacheFilePath)
            // the legacy file is dropped once the encrypted cache has been written
            if (FileUtils.exists(legacyCacheFilePath)) {
                FileUtils.delete(File(legacyCacheFilePath))
            }
        } catch (e: Exception) {
            MRGSLog.error("MRGSNotification, couldn't cache local notifications, cause: ", e)
        }
    }
}
