/*
 * Maps a SectionReading and an optional US Privacy string to a GppDecision. Absent and
 * NoApplicableUs readings fall back to the US Privacy string. Other non-valid readings leave
 * doNotSell null and set blocksIlrd. Valid readings pool the opt-outs, consents and GPC of every
 * decoded section.
 */
package com.moloco.sdk.internal.gpp

internal object GppDecider {
    internal fun decide(reading: SectionReading, usPrivacy: String?): GppDecision {
        return when (reading) {
            SectionReading.Absent -> fromUsPrivacy(usPrivacy, "absent")
            SectionReading.SidMissing -> GppDecision(doNotSell = null, blocksIlrd = true, result = "sid_missing")
            SectionReading.NotReady -> GppDecision(doNotSell = null, blocksIlrd = true, result = "not_ready")
            SectionReading.Unsupported -> GppDecision(doNotSell = null, blocksIlrd = true, result = "unsupported")
            SectionReading.NoApplicableUs -> fromUsPrivacy(usPrivacy, "no_applicable_us")
            is SectionReading.Malformed -> GppDecision(doNotSell = null, blocksIlrd = true, result = "malformed")
            is SectionReading.Valid -> {
                // Sale and secondary opt-outs are pooled across all sections, so one OPTED_OUT
                // anywhere wins.
                val optOuts = reading.sections.flatMap { listOf(it.optOut, it.secondaryOptOut) }
                val anyOptOut = optOuts.contains(OptOutStatus.OPTED_OUT) || reading.sections.any { it.gpc == true }
                val doNotSell = if (anyOptOut) true else null
                when {
                    // Unknown IDs are checked before unsupported ones, so a reading with both
                    // reports "unknown_section". On both paths doNotSell is only true or null,
                    // never false.
                    reading.unknownIds.isNotEmpty() -> GppDecision(doNotSell, blocksIlrd = true, result = "unknown_section")
                    reading.unsupportedIds.isNotEmpty() -> GppDecision(doNotSell, blocksIlrd = true, result = "unsupported")
                    else -> GppDecision(
                        doNotSell = when {
                            anyOptOut -> true
                            // For example, sections holding NOT_APPLICABLE and DID_NOT_OPT_OUT,
                            // with no GPC, give false.
                            optOuts.contains(OptOutStatus.DID_NOT_OPT_OUT) -> false
                            else -> null
                        },
                        blocksIlrd = anyOptOut || reading.sections.any {
                            (
                                it.tertiaryOptOut == OptOutStatus.OPTED_OUT ||
                                    it.consents?.contains(ConsentValue.NO_CONSENT) == true
                                )
                        },
                        result = "valid",
                    )
                }
            }
        }
    }

    private fun fromUsPrivacy(usPrivacy: String?, result: String): GppDecision {
        // Only four characters starting with '1' are read. "1-N-" gives false, "1NY-" gives true,
        // and anything else gives null.
        val doNotSell = if (usPrivacy?.length == 4 && usPrivacy[0] == '1') {
            when (usPrivacy[2]) { 'Y' -> true; 'N' -> false; else -> null }
        } else {
            null
        }
        // blocksIlrd follows only an explicit sale opt-out, so an unreadable string leaves it
        // false.
        return GppDecision(doNotSell, blocksIlrd = doNotSell == true, result = result)
    }
}
