/*
 * Captures the three CMP storage values as an immutable snapshot and turns it into a GppDecision.
 * fromPreferences reads each supported key, tolerating unexpected stored types. fromValues then
 * normalizes them: blank strings become null, and the section id value is split on underscores
 * into integers. Any type or format problem sets malformedInput, which makes toDecision hand the
 * decider a Malformed reading instead of parsing.
 */
package com.moloco.sdk.internal.gpp

import android.content.SharedPreferences

internal data class CmpPrivacySnapshot(
    val gpp: String?,
    val sectionIds: List<Int>,
    val usPrivacy: String?,
    val malformedInput: Boolean = false
) {
    fun toDecision(): GppDecision {
        // Malformed input skips the section parser, but usPrivacy still reaches the decider.
        val reading = if (malformedInput) {
            SectionReading.Malformed("invalid CMP storage value")
        } else {
            GppSectionParser.decode(gpp, sectionIds)
        }
        return GppDecider.decide(reading, usPrivacy)
    }

    companion object {
        val SUPPORTED_KEYS = setOf(
            "IABGPP_HDR_GppString",
            "IABGPP_GppSID",
            "IABUSPrivacy_String"
        )

        fun fromPreferences(preferences: SharedPreferences): CmpPrivacySnapshot {
            // getString throws ClassCastException for a value stored under another type. Only the
            // section id key retries as an Int. Anything else becomes the InvalidValue marker,
            // which fromValues counts as malformed.
            fun value(key: String): Any? {
                return try {
                    preferences.getString(key, null)
                } catch (e: ClassCastException) {
                    if (key == "IABGPP_GppSID") {
                        try {
                            preferences.getInt(key, 0)
                        } catch (inner: ClassCastException) {
                            InvalidValue
                        }
                    } else InvalidValue
                }
            }
            return fromValues(SUPPORTED_KEYS.associateWith(::value))
        }

        fun fromValues(values: Map<String, Any?>): CmpPrivacySnapshot {
            val rawGpp = values["IABGPP_HDR_GppString"]
            val gpp = (rawGpp as? String)?.takeIf(String::isNotBlank)
            val rawSid = values["IABGPP_GppSID"]
            val sidStrings = when (rawSid) {
                is Int -> listOf(rawSid.toString())
                is String -> rawSid.split('_')
                else -> emptyList()
            }
            val parsed = sidStrings.mapNotNull { it.trim().toIntOrNull() }
            // For example, "7_8" gives [7, 8]; "7_x" gives [7], whose size differs, so it is
            // malformed; "-2" is malformed, while -1 is allowed.
            val malformedSid = parsed.size != sidStrings.size ||
                parsed.any { it < -1 } ||
                (rawSid != null && rawSid !is Int && rawSid !is String)
            val usPrivacy = (values["IABUSPrivacy_String"] as? String)
                ?.takeIf(String::isNotBlank)
            val malformed = (rawGpp != null && rawGpp !is String) ||
                (gpp != null && malformedSid)
            return CmpPrivacySnapshot(gpp, parsed, usPrivacy, malformed)
        }

        object InvalidValue
    }
}
