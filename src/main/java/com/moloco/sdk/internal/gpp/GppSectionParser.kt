/*
 * Decodes a GPP string into a SectionReading for the section IDs the caller says are in force.
 * decode splits the string on '~' and reads the header's section ID list with BitReader. It then
 * checks the in-force list for the sentinel values and decodes each in-force US section by its ID.
 * Section 6 is read as a four-character US Privacy string, 24 to 27 as a header plus core segment,
 * and 7 to 23 from a fixed bit layout. Every format error goes through fail and becomes Malformed
 * in decode, while an unread encoding version gives Unsupported or marks the section as
 * unsupported.
 */
package com.moloco.sdk.internal.gpp

internal object GppSectionParser {
    private const val Segments = '~'
    private const val SentinelNotReady = 0
    private const val SentinelNoApplicableUs = -1
    private const val UsPrivacySectionId = 6
    private const val GppTypeId = 3
    private const val EncodingVersion1 = 1
    private const val BASE64_BITS_PER_CHARACTER = 6
    private const val BITS_PER_BYTE = 8
    private const val FIBONACCI_MAX_BITS = 24
    private const val VALUE_NOT_APPLICABLE = 0
    private const val VALUE_OPTED_OUT = 1
    private const val VALUE_DID_NOT_OPT_OUT = 2

    private val stateSectionRange = 24..27
    private val sectionRange7To27 = 7..27
    private val sectionRange1To5 = 1..5
    /**
     * Layout offsets count from the first bit of the segment, so they include the six version
     * bits.
     */
    private val usNationalV1 = SectionLayout(60, 18, 20, 22, 48, 2, true)
    private val usNationalV2 = SectionLayout(70, 18, 20, 22, 56, 3, true)
    /**
     * The keys cover exactly 8 to 23, which are the only IDs that reach getValue in
     * decodeFixedLayoutSection.
     */
    private val stateLayouts = mapOf(
        8 to SectionLayout(46, 12, 14, null, 34, 2, true),
        9 to SectionLayout(40, 12, null, 14, 32, 1, false),
        10 to SectionLayout(38, 12, null, 14, 30, 1, true),
        11 to SectionLayout(42, 14, null, 16, 34, 1, false),
        12 to SectionLayout(44, 12, null, 14, 32, 3, true),
        13 to SectionLayout(46, 12, null, 14, 32, 3, false),
        14 to SectionLayout(46, 12, null, 14, 32, 3, true),
        15 to SectionLayout(52, 12, null, 14, 38, 3, true),
        16 to SectionLayout(42, 12, null, 14, 32, 1, true),
        17 to SectionLayout(52, 12, null, 14, 34, 5, true),
        18 to SectionLayout(42, 14, null, 16, 34, 1, true),
        19 to SectionLayout(42, 12, null, 14, 32, 1, true),
        20 to SectionLayout(46, 12, null, 14, 32, 3, true),
        21 to SectionLayout(54, 12, null, 14, 36, 5, true),
        22 to SectionLayout(42, 12, null, 14, 32, 1, true),
        23 to SectionLayout(42, 12, null, 14, 32, 1, true),
    )

    internal fun decode(gppString: String?, sectionIdsInForce: List<Int>): SectionReading {
        // A null, empty or whitespace-only string is Absent before any parsing.
        if (gppString.isNullOrBlank()) return SectionReading.Absent
        return try {
            val parts = gppString.trim().split(Segments)
            // The header is parsed before the in-force list is looked at, so a broken string is
            // Malformed even when the list is empty or holds a sentinel.
            val offsets = parseHeader(parts[0]) ?: return SectionReading.Unsupported
            // Each header ID needs exactly one '~' part after the header, which keeps parts[offset
            // + 1] in decodeSections within range.
            if (offsets.size != parts.size - 1) fail("header and section count differ")
            if (sectionIdsInForce.isEmpty()) return SectionReading.SidMissing
            // A 0 anywhere in the list wins over every other entry, including -1.
            if (SentinelNotReady in sectionIdsInForce) return SectionReading.NotReady
            if (SentinelNoApplicableUs in sectionIdsInForce) {
                return if (sectionIdsInForce.all { it == SentinelNoApplicableUs }) {
                    SectionReading.NoApplicableUs
                } else {
                    SectionReading.Malformed("section IDs in force list -1 with other sections")
                }
            }
            // Negative IDs other than -1, and repeated IDs, are dropped here.
            val knownIds = sectionIdsInForce.filter { it > 0 }.distinct()
            val decodable = knownIds.filter { it == UsPrivacySectionId || it in sectionRange7To27 }
            // IDs 1 to 5 are neither decoded nor unknown. So [2] gives NoApplicableUs, while [2,
            // 30] gives Valid with 30 as unknown and no decoded sections.
            val unknown = knownIds.filter { it !in decodable && it !in sectionRange1To5 }
            if (decodable.isEmpty() && unknown.isEmpty()) return SectionReading.NoApplicableUs
            if (decodable.isEmpty()) SectionReading.Valid(emptyList(), emptyList(), unknown) else decodeSections(parts, offsets, decodable, unknown)
        } catch (e: GppParseException) {
            // Every error raised through fail ends here with its message, including bad base64
            // characters and reads past the end.
            SectionReading.Malformed(e.message.orEmpty())
        }
    }

    private fun decodeSections(parts: List<String>, offsets: List<Int>, decodable: List<Int>, unknown: List<Int>): SectionReading {
        val sections = mutableListOf<SectionResult>()
        val unsupported = mutableListOf<Int>()
        decodable.forEach { s ->
            val offset = offsets.indexOf(s)
            // An in-force ID that the header does not list is Malformed, because the header's
            // order is what locates each part.
            if (offset < 0) fail("section $s is in force but not in the string")
            // A null from the section decoder means an unread version, so the ID is listed as
            // unsupported rather than failing the whole string. The +1 skips the header part.
            decodeSectionById(s, parts[offset + 1])?.let { sections.add(it) } ?: unsupported.add(s)
        }
        return SectionReading.Valid(sections, unsupported, unknown)
    }

    /** Sections 7 and 8 to 23 use a fixed bit layout, 24 to 27 a header and a core segment. */
    private fun decodeFixedLayoutSection(sectionId: Int, section: String): SectionResult? {
        val segments = section.split('.')
        val reader = BitReader(segments[0])
        // readOptOut later seeks to absolute offsets, so the position left after this read does
        // not matter.
        val version = reader.readBits(6)
        val layout: SectionLayout
        if (sectionId == 7) {
            if (version !in 1..2) return null
            // A version 1 segment may have either length. With 12 characters the v1 check fails,
            // because 60 bits allow only 10 or 11 characters. The 70-bit v2 layout is then used.
            // Version 2 accepts only the v2 layout.
            layout = (if (version == 2) listOf(usNationalV2) else listOf(usNationalV1, usNationalV2))
                .firstOrNull { reader.isValidLength(it.length) }
                ?: fail("section 7 is not a usnat v1 or v2 length")
        } else {
            if (version != EncodingVersion1) return null
            layout = stateLayouts.getValue(sectionId)
            reader.requireLength(layout.length, sectionId)
        }
        val saleOptOut = reader.readOptOut(layout.saleOptOutOffset, sectionId)
        val secondaryOptOut = layout.secondaryOffset?.let { reader.readOptOut(it, sectionId) }
        val tertiaryOptOut = layout.tertiaryOffset?.let { reader.readOptOut(it, sectionId) }
        // The consents are listCount two-bit cells in a row. For example, usNationalV1 reads bits
        // 48-49 and 50-51.
        val consents = layout.listOffset?.let { listOffset ->
            List(layout.listCount) { reader.readConsent(it * 2 + listOffset, sectionId) }
        }
        // GPC is read only when the layout allows it and a second '.' segment exists. Otherwise
        // gpc stays null, which the decider counts as no GPC opt-out.
        val gpc = if (layout.gpcFlag) segments.getOrNull(1)?.let { readGpc(it, sectionId) } else null
        return SectionResult(sectionId, saleOptOut, secondaryOptOut, tertiaryOptOut, consents, gpc)
    }

    // ---- header and section-set ----

    /** null means the header uses an encoding version this decoder does not read. */
    fun parseHeader(header: String): List<Int>? {
        val reader = BitReader(header)
        // A first field other than 3 fails. A different version is not an error: it returns null
        // so that decode reports Unsupported.
        if (reader.readBits(6) != GppTypeId) fail("not a GPP header")
        if (reader.readBits(6) != EncodingVersion1) return null
        return reader.readSectionIds()
    }

    /** A GPC sub-section: a two-bit type that must be 1, then the GPC bit. */
    private fun readGpc(segment: String, sectionId: Int): Boolean {
        val reader = BitReader(segment)
        // Three bits fit one character or, padded to a byte, two characters. Any bit after the
        // third must be zero.
        reader.requireLength(3, sectionId)
        if (reader.readBits(2) != 1) fail("section $sectionId has an unknown sub-section")
        return reader.readBits(1) == 1
    }

    /** A section with its own header of section ID, version and sub-section IDs before the core segment. */
    private fun decodeSegmentedSection(sectionId: Int, section: String): SectionResult? {
        val segments = section.split('.')
        val header = BitReader(segments[0])
        // The section's own header repeats its ID, and it must match the ID it was listed under. A
        // version other than 1 makes the section unsupported rather than malformed.
        if (header.readBits(6) != sectionId) fail("section $sectionId has a different section ID inside")
        if (header.readBits(6) != EncodingVersion1) return null
        // The sub-section IDs tell which trailing '.' segments follow the core. Only ID 1 is
        // looked for, and only in section 24.
        val subsectionIds = header.readSectionIds()
        val core = segments.getOrNull(1) ?: fail("section $sectionId has no core segment")
        val reader = BitReader(core)
        val isSection24 = sectionId == 24
        // Both lengths need exactly four characters, since 22 and 24 bits both round up to 24. For
        // section 24 the last two bits must be zero.
        reader.requireLength(if (isSection24) 22 else 24, sectionId)
        val saleOptOut = reader.readOptOut(16, sectionId)
        val tertiaryOptOut = reader.readOptOut(18, sectionId)
        // Section 24's core is two bits shorter, so it has no consent cell at offset 20.
        val consents = if (isSection24) null else listOf(reader.readConsent(20, sectionId))
        var gpc: Boolean? = null
        if (isSection24) {
            subsectionIds.indexOf(1).takeIf { it >= 0 }?.let { gpcIndex ->
                // Sub-sections follow the header and core segments.
                val gpcSegment = segments.getOrNull(gpcIndex + 2) ?: fail("section $sectionId lists GPC but has none")
                gpc = readGpc(gpcSegment, sectionId)
            }
        }
        return SectionResult(sectionId, saleOptOut, null, tertiaryOptOut, consents, gpc)
    }

    /**
     * Returning Nothing lets callers use it after ?: and as a when branch of any type.
     */
    private fun fail(message: String): Nothing = throw GppParseException(message)

    private fun decodeSectionById(sectionId: Int, section: String): SectionResult? = when {
        // IDs reach here only from decode's decodable list: 6, or 7 to 27.
        sectionId == UsPrivacySectionId -> decodeUsPrivacy(section)
        sectionId in stateSectionRange -> decodeSegmentedSection(sectionId, section)
        else -> decodeFixedLayoutSection(sectionId, section)
    }

    private fun decodeUsPrivacy(section: String): SectionResult? {
        if (section.length != 4) fail("section 6 is not a US Privacy string")
        // A wrong length fails, but a version character other than '1' only makes the section
        // unsupported.
        if (section[0] != '1') return null
        val saleOptOut = when (section[2]) {
            '-' -> OptOutStatus.NOT_APPLICABLE
            'N' -> OptOutStatus.DID_NOT_OPT_OUT
            'Y' -> OptOutStatus.OPTED_OUT
            else -> fail("section 6 has an invalid sale opt-out")
        }
        return SectionResult(UsPrivacySectionId, saleOptOut, null, null, null, null)
    }

    /** Bit places of a US section's fields. */
    private class SectionLayout(
        val length: Int,
        val saleOptOutOffset: Int,
        val secondaryOffset: Int?,
        val tertiaryOffset: Int?,
        /** Start of the consent list of two-bit values, after the opt-outs. */
        val listOffset: Int?,
        val listCount: Int,
        val gpcFlag: Boolean,
    )

    /** Reads big-endian bit fields from a base64url-encoded segment. */
    private class BitReader(encoded: String) {
        /**
         * Six bits are stored per character. Both the URL-safe and the standard characters map to
         * 62 and 63, and '=' padding fails.
         */
        private val bits = BooleanArray(encoded.length * BASE64_BITS_PER_CHARACTER)
        private var position = 0

        init {
            var bitPosition = 0
            for (character in encoded) {
                val sextet = when (character) {
                    in 'A'..'Z' -> character - 'A'
                    in 'a'..'z' -> character - 'a' + 26
                    in '0'..'9' -> character - '0' + 52
                    '-', '+' -> 62
                    '_', '/' -> 63
                    else -> fail("invalid character")
                }
                // Each character gives six bits, most-significant first.
                repeat(BASE64_BITS_PER_CHARACTER) {
                    // For example, 'B' is 1 and is stored as 000001.
                    bits[bitPosition++] = (sextet shr (BASE64_BITS_PER_CHARACTER - 1 - it) and 1) == 1
                }
            }
        }

        fun readBits(count: Int): Int {
            if (position + count > bits.size) fail("too short")
            // A read past the end fails instead of returning partial bits. Each bit shifts the
            // total left, so bits 1, 0, 1 give 5.
            return (1..count).fold(0) { acc, _ -> (acc shl 1) or if (bits[position++]) 1 else 0 }
        }

        /** A Fibonacci-coded integer, ended by two set bits in a row. */
        fun readFibonacci(): Int {
            var sum = 0
            var current = 1
            var next = 2
            var previous = false
            // The bits weigh 1, 2, 3, 5, 8 and so on. The second of two set bits in a row ends the
            // number without adding its weight, so 011 gives 2 and 11 gives 1. The smallest result
            // is 1.
            repeat(FIBONACCI_MAX_BITS) {
                val bit = readBits(1) == 1
                if (bit && previous) return sum
                if (bit) sum += current
                val following = current + next
                current = next
                next = following
                previous = bit
            }
            // More than 24 bits without two set bits in a row fails, which bounds the value.
            fail("Fibonacci integer too long")
        }

        /** Accepts the exact length or one padded to whole bytes; bits past the layout must be zero. */
        fun isValidLength(cellCount: Int): Boolean {
            // For example, 60 bits need 10 characters, or 11 once padded to 64 bits. 70 bits allow
            // only 12, since 72 bits also round to 12.
            val minimumStringLength = (cellCount + BASE64_BITS_PER_CHARACTER - 1) / BASE64_BITS_PER_CHARACTER
            val addedPaddingLength = ((cellCount + BITS_PER_BYTE - 1) / BITS_PER_BYTE * BITS_PER_BYTE + BASE64_BITS_PER_CHARACTER - 1) / BASE64_BITS_PER_CHARACTER
            // Every bit from cellCount to the end, whether it comes from base64 rounding or byte
            // padding, must be zero.
            return (bits.size / BASE64_BITS_PER_CHARACTER == minimumStringLength || bits.size / BASE64_BITS_PER_CHARACTER == addedPaddingLength) && (cellCount until bits.size).none { bits[it] }
        }

        fun requireLength(expected: Int, sectionId: Int) {
            if (!isValidLength(expected)) fail("section $sectionId is not the length its layout defines")
        }

        fun readOptOut(cellIndex: Int, sectionId: Int): OptOutStatus {
            // Cell values 0, 1 and 2 map to the three statuses, and 3 fails.
            return when (readTwoBitsAt(cellIndex)) { VALUE_NOT_APPLICABLE -> OptOutStatus.NOT_APPLICABLE; VALUE_OPTED_OUT -> OptOutStatus.OPTED_OUT; VALUE_DID_NOT_OPT_OUT -> OptOutStatus.DID_NOT_OPT_OUT; else -> fail("section $sectionId has an invalid opt-out value") }
        }

        fun readConsent(cellIndex: Int, sectionId: Int): ConsentValue {
            // These are the same two-bit cells as the opt-outs, but 1 means NO_CONSENT and 2 means
            // CONSENT.
            return when (readTwoBitsAt(cellIndex)) { VALUE_NOT_APPLICABLE -> ConsentValue.NOT_APPLICABLE; VALUE_OPTED_OUT -> ConsentValue.NO_CONSENT; VALUE_DID_NOT_OPT_OUT -> ConsentValue.CONSENT; else -> fail("section $sectionId has an invalid consent value") }
        }

        /** Section IDs as single entries or ranges, each Fibonacci-coded relative to the last ID. */
        fun readSectionIds(): List<Int> {
            var current = 0
            return mutableListOf<Int>().apply {
                // A 12-bit count of entries comes first. Each entry starts with a one-bit flag: 0
                // for a single ID, 1 for a range.
                repeat(readBits(12)) {
                    if (readBits(1) == 0) {
                        // Each Fibonacci value is at least 1 and is added to the last ID, so the
                        // IDs strictly rise. For example, a single 2 and then a range of 1 and 3
                        // give [2, 3, 4, 5, 6].
                        current += readFibonacci()
                        add(current)
                    } else {
                        val start = current + readFibonacci()
                        current = start + readFibonacci()
                        // The limit is checked before the loop, so an oversized range never adds
                        // its IDs.
                        if (current > 1000) fail("section range too large")
                        for (id in start..current) add(id)
                    }
                    if (current > 1000) fail("section ID too large")
                }
            }
        }

        fun readTwoBitsAt(bitIndex: Int): Int {
            // This is an absolute seek, so fields read at fixed offsets do not depend on what was
            // read before.
            position = bitIndex
            return readBits(2)
        }
    }

    private class GppParseException(message: String) : Exception(message)
}
