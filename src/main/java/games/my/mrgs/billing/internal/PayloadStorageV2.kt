/*
 * Persists per-product purchase data (user id, developer payload and promo code) in one encrypted
 * JSON file and answers lookups from an in-memory map. The map is filled from the file on first
 * access. Every store, and every removal that finds an entry, rewrites the whole file from the
 * map. Public accessors are synchronized on the instance.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.CipherUtils
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.ObfuscatedStrings
import org.json.JSONObject
import yb.FileStorage
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

class PayloadStorageV2 {

	/**
	 * Loaded lazily, so the file is read only when a lookup or change first needs the map.
	 */
	private val payloads by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
		ConcurrentHashMap(loadPayloads())
	}

	private val filePath: String
		get() = FileStorage.getRootPath() + "developerPayload.dat"

	// The payload file is encrypted with a key taken from the obfuscated strings.
	fun loadPayloads(): Map<String, PayloadEntry> {
		// A missing or empty file yields an empty map.
		val savedData = FileStorage.read(filePath)
		if (savedData != null && savedData.isNotEmpty()) {
			val decryptedData = CipherUtils.decrypt(savedData, ObfuscatedStrings.getString(ObfuscatedStrings.key).toByteArray())
			if (decryptedData != null && decryptedData.isNotEmpty()) {
				val jsonObject = try {
					JSONObject(String(decryptedData))
				} catch (e: Exception) {
					MRGSLog.error("MRGSBank couldn't create a json object", e)
					// An unparsable outer object discards all records, whereas a single bad record
					// below is logged and skipped.
					return emptyMap()
				}
				val payloads: MutableMap<String, PayloadEntry> = LinkedHashMap()
				for (key in jsonObject.keys()) {
					try {
						val payload = jsonObject.getString(key)
						// Each record is stored as a JSON string inside the outer object, so it is
						// parsed a second time here.
						payloads[key] = PayloadEntry(JSONObject(payload))
					} catch (e: Exception) {
						MRGSLog.error("MRGSBank couldn't read a record", e)
					}
				}
				return payloads
			} else {
				MRGSLog.error("MRGSBank couldn't decode payload")
			}
		}
		return emptyMap()
	}

	fun savePayloads() {
		val jsonObject = JSONObject()
		for ((key, value) in payloads) {
			// Mirrors the load format: each entry is written as a string, not as a nested object.
			jsonObject.putOpt(key, value.toJson().toString())
		}
		val encryptedData = CipherUtils.encrypt(jsonObject.toString().toByteArray(), ObfuscatedStrings.getString(ObfuscatedStrings.key).toByteArray())
		FileStorage.write(encryptedData, filePath)
	}

	@Synchronized
	fun getDeveloperPayload(productId: String, defaultValue: String? = null): String? {
		// Falls back to defaultValue when the product has no entry or the entry has no payload.
		var result = defaultValue
		val payload = payloads[productId]
		if (null != payload) {
			if (null != payload.developerPayload) {
				result = payload.developerPayload
			}
		}
		return result
	}

	@Synchronized
	fun getUserId(productId: String, defaultValue: String? = null): String? {
		var result = defaultValue
		val payload = payloads[productId]
		if (null != payload) {
			if (null != payload.userId) {
				result = payload.userId
			}
		}
		return result
	}

	@Synchronized
	fun getPromoCode(productId: String): String? {
		val payload = payloads[productId]
		return payload?.promoCode
	}

	@Synchronized
	fun removePayload(productId: String) {
		// Saves only when an entry was actually removed.
		if (payloads.remove(productId) != null) {
			savePayloads()
		}
	}

	@Synchronized
	fun storePayload(productId: String, userId: String, developerPayload: String? = null, promoCode: String? = null) {
		var payload = payloads[productId]
		if (payload == null) {
			payload = PayloadEntry()
			payloads[productId] = payload
		}
		payload.userId = userId
		// All three fields are overwritten, so a call with only productId and userId clears an
		// earlier payload and promo code.
		payload.developerPayload = developerPayload
		payload.promoCode = promoCode
		savePayloads()
	}

	class PayloadEntry {
		var developerPayload: String? = null
		var promoCode: String? = null
		var userId: String? = null

		constructor()

		constructor(json: JSONObject) {
			// Each field stays null when its key is absent.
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
			val json = JSONObject()
			// putOpt skips null values, so null fields are left out of the JSON and read back as
			// null.
			json.putOpt("developerPayload", developerPayload)
			json.putOpt("promo_code", promoCode)
			json.putOpt("userId", userId)
			return json
		}
	}
}
