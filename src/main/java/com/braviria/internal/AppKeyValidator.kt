/*
 * Checks app key strings and throws SdkException at the first rule that fails. The key must be
 * non-empty and at least nine characters long, and must start with the fixed version and platform
 * codes. Its last two characters must be a number equal to the CRC32 of everything before them,
 * modulo 100.
 */
package com.braviria.internal

import java.util.zip.CRC32

internal object AppKeyValidator {

    /**
     * Checks that the given app key is well-formed.
     * @throws SdkException if the app key is empty or incorrect
     */
    @Throws(SdkException::class)
    fun validate(appKey: String) {
        if (appKey.isEmpty()) throw SdkException("App key cannot be empty.", null)
        if (appKey.length < APP_KEY_MIN_LENGTH) {
            throw SdkException("App key has invalid length", null)
        }

        // The minimum length of 9 ensures both three-character prefixes exist and leaves at least
        // one data character before the two checksum characters.
        val version: String = appKey.substring(0, 3)
        val platform: String = appKey.substring(3, 6)

        if (version != APP_KEY_LATEST_VERSION || platform != APP_KEY_LATEST_PLATFORM) {
            throw SdkException("Invalid version or platform in AppKey: $appKey")
        }

        try {
            // The checksum covers the version and platform prefixes too, since it is taken over
            // everything except the last two characters.
            val appKeyData: String = appKey.substring(0, appKey.length - 2)
            val checkSumString: String = appKey.substring(appKey.length - 2, appKey.length)

            // A non-numeric tail throws NumberFormatException, which the catch below wraps in
            // SdkException with the cause kept.
            val checkSum: Int = checkSumString.toInt()

            // Kotlin's toByteArray encodes as UTF-8, so the CRC is computed over those bytes.
            val bytes = appKeyData.toByteArray()
            val checkSumCrc = CRC32()

            checkSumCrc.update(bytes)

            val crcValue: Long = checkSumCrc.value
            // CRC32 returns an unsigned 32-bit value in a Long, so the remainder is 0..99. For
            // example, a tail of "07" parses to 7 and matches a remainder of 7.
            val crc: Long = crcValue % 100
            if (crc != checkSum.toLong()) throw SdkException("Invalid checksum in app key: $appKey")
        } catch (exception: NumberFormatException) {
            throw SdkException("Couldn't check sum for app key: $appKey", exception)
        }
    }

    // AppKey format: 3-char version, 3-char platform, key data, 2-digit checksum

    private const val APP_KEY_MIN_LENGTH = 9

    private const val APP_KEY_LATEST_VERSION = "v01"
    private const val APP_KEY_LATEST_PLATFORM = "p01"
}
