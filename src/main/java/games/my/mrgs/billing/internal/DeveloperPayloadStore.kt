/*
 * Keeps one record per product id holding a user id, developer payload and promo code, in a map
 * loaded from an encrypted file on first use and rewritten in full after each change. The public
 * getters, save and remove lock on the store instance around the map. A missing, empty,
 * undecryptable or unparsable file gives an empty map, and a single unreadable entry is skipped
 * without dropping the rest.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUtils
import games.my.mrgs.internal.EncodedStrings
import org.json.JSONObject
import storage.FileStorage
import java.util.concurrent.ConcurrentHashMap

internal class DeveloperPayloadStore {

    /**
     * Lazy, so the file is read on the first getter, save, remove or persist call rather than when
     * the store is created.
     */
    private val cache by lazy {
        ConcurrentHashMap(loadRecords())
    }

    fun getPayload(productId: String, defaultValue: String? = null): String? {
        return synchronized(this) {
            getRecords()[productId]?.developerPayload ?: defaultValue
        }
    }

    fun getPromoCode(productId: String): String? {
        return synchronized(this) {
            getRecords()[productId]?.promoCode
        }
    }

    fun getUserId(productId: String, defaultValue: String? = null): String? {
        return synchronized(this) {
            getRecords()[productId]?.userId ?: defaultValue
        }
    }

    fun remove(productId: String) {
        synchronized(this) {
            // Removing an unknown product id changes nothing, so the file is rewritten only when a
            // record was actually dropped.
            if (getRecords().remove(productId) != null) {
                persist()
            }
        }
    }

    fun save(
        productId: String,
        userId: String,
        developerPayload: String? = null,
        promoCode: String? = null,
    ) {
        synchronized(this) {
            (getRecords().getOrPut(productId) { PayloadRecord() }).also {
                it.userId = userId
                it.developerPayload = developerPayload
                it.promoCode = promoCode
            }
            persist()
        }
    }

    private fun getRecords(): ConcurrentHashMap<String, PayloadRecord> {
        return cache
    }

    /**
     * Holds no lock itself; save and remove call it inside their synchronized blocks. Each record
     * is stored as a JSON string value rather than a nested object, for example
     * {"sku1":"{\"userId\":\"u1\"}"}, which is why loadRecords reads entries with getString and
     * parses them again.
     */
    fun persist() {
        val json = JSONObject()
        getRecords().forEach {
            json.putOpt(it.key, it.value.toJson().toString())
        }
        val data = MRGSUtils.encrypt(
            json.toString().toByteArray(Charsets.UTF_8),
            EncodedStrings.decodeString(EncodedStrings.encodedString5).toByteArray(Charsets.UTF_8)
        )
        FileStorage.writeBytes(data, getFilePath())
    }

    fun loadRecords(): Map<String, PayloadRecord> {
        var payloads = emptyMap<String, PayloadRecord>()

        // A missing or zero-length file skips decryption and leaves the empty map.
        val data = FileStorage.readBytes(getFilePath())
        if (data?.isNotEmpty() == true) {
            val decrypted = MRGSUtils.decrypt(
                data,
                EncodedStrings.decodeString(EncodedStrings.encodedString5).toByteArray(Charsets.UTF_8)
            )
            if (decrypted?.isNotEmpty() == true) {
                val decryptedString = String(decrypted, Charsets.UTF_8)
                val json = try {
                    JSONObject(decryptedString)
                } catch (e: Exception) {
                    MRGSLog.error("MRGSBank couldn't create a json object", e)
                    // When the whole document fails to parse, nothing is recovered, and the next
                    // save rewrites the file with only the records held in memory.
                    return emptyMap()
                }

                payloads = json.keys().let {
                    val map = mutableMapOf<String, PayloadRecord>()
                    while (it.hasNext()) {
                        val key = it.next()
                        try {
                            val json = json.getString(key)
                            val record = PayloadRecord(JSONObject(json))
                            map[key] = record
                        } catch (e: Exception) {
                            // Only this entry is lost; the loop continues with the remaining keys.
                            MRGSLog.error("MRGSBank couldn't read a record", e)
                        }
                    }
                    map
                }
            } else {
                MRGSLog.error("MRGSBank couldn't decode payload")
                return emptyMap()
            }
        }

        return payloads
    }

    private fun getFilePath(): String {
        // The file name is appended directly, so the directory string has to end with its own
        // separator.
        return FileStorage.getDirectory() + "developerPayload.dat"
    }

    class PayloadRecord() {

        constructor(json: JSONObject) : this() {
            // Keys that are absent leave the matching field null.
            if (json.has("developerPayload")) {
                developerPayload = json.optString("developerPayload")
            }
            if (json.has("promo_code")) {
                promoCode = json.optString("promo_code")
            }
            if (json.has("userId")) {
                userId = json.optString("userId")
            }
        }

        fun toJson(): JSONObject {
            return JSONObject().also {
                // putOpt leaves out null fields, so they are absent from the JSON and read back as
                // null through the has checks.
                it.putOpt("developerPayload", developerPayload)
                it.putOpt("promo_code", promoCode)
                it.putOpt("userId", userId)
            }
        }

        var developerPayload: String? = null
        var promoCode: String? = null
        var userId: String? = null
    }
}
