/*
 * Walks a HID report descriptor's short items, keeping Report Size, Report Count and Report ID as
 * running values. Each Input or Output main item adds size times count bits to its Key. Shape then
 * checks the byte totals against a target's protocol and strips the ID byte from received input
 * reports.
 */
package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.DeviceTarget

object NativeHidReports {
    /**
     * The report sizes a HID report [descriptor] declares: per report ID and kind, the bits of its
     * main items in bytes plus the ID byte, and the top-level collection that owns it.
     */
    fun shapeOf(descriptor: ByteArray): Shape {
        val bits = LinkedHashMap<Key, Int>()
        val owners = LinkedHashMap<Key, Int>()
        var reportId = 0
        var size = 0
        var count = 0
        var depth = 0
        // Index of the current top-level collection; stays -1 until the first one opens, so main
        // items before any collection are owned by -1.
        var collection = -1
        var i = 0
        while (i < descriptor.size) {
            val prefix = descriptor[i].toInt() and 0xFF
            // The low two bits give the data length, with code 3 meaning 4 bytes, so an item
            // carries 0, 1, 2 or 4 data bytes.
            val length = if (prefix and 3 == 3) 4 else prefix and 3
            // Checks that the item's last data byte is in range before reading it, so a truncated
            // item fails instead of indexing past the end.
            require(i + length < descriptor.size) { "HID report descriptor cut short" }
            var data = 0
            // Data bytes are little-endian: 0x00 then 0x02 give 0x0200 = 512.
            for (b in 0 until length) data = data or ((descriptor[i + 1 + b].toInt() and 0xFF) shl (8 * b))
            when (prefix and 0xFC) {
                0x74 -> size = data
                0x94 -> count = data
                0x84 -> reportId = data
                // Only a collection opened at depth 0 advances the counter, so nested collections
                // count toward their top-level parent.
                0xA0 -> if (depth++ == 0) collection++
                0xC0 -> depth--
                0x80, 0x90 -> {
                    val key = Key(reportId, if (prefix and 0xFC == 0x80) Kind.INPUT else Kind.OUTPUT)
                    // Bits accumulate across every main item of the same key; size 8 with count 63
                    // adds 504 bits.
                    bits[key] = (bits[key] ?: 0) + size * count
                    // Keeps the first collection seen for the key; later items under another
                    // collection don't change it.
                    owners.putIfAbsent(key, collection)
                }
            }
            i += 1 + length
        }
        val sizes = LinkedHashMap<Key, Int>()
        // Rounds bits up to whole bytes and adds one byte for a nonzero report ID: 504 bits under
        // ID 1 gives 63 + 1 = 64.
        for ((key, b) in bits) sizes[key] = (b + 7) / 8 + if (key.reportId != 0) 1 else 0
        return Shape(sizes, owners)
    }

    /** Raw report sizes (report-ID byte included) and the collection owning each report. */
    class Shape(
            val rawSizes: LinkedHashMap<Key, Int>,
            val owners: LinkedHashMap<Key, Int>,
    ) {
        /** Fails unless both kinds of report [reportId] fit [target]'s protocol and share a collection. */
        fun qualify(target: DeviceTarget, reportId: Int) {
            // Output is checked before input, so an output failure is the one reported when both
            // would fail.
            for (kind in listOf(Kind.OUTPUT, Kind.INPUT)) {
                val name = target.caps.name
                val raw = rawSize(reportId, kind)
                // The first non-null family handle wins, in this order; with none set the target
                // counts as WALKPLAY_READ_ONLY.
                val family = when {
                    target.walkplay != null -> DeviceTarget.Family.WALKPLAY
                    target.fiio != null -> DeviceTarget.Family.FIIO
                    target.moondrop != null -> DeviceTarget.Family.MOONDROP
                    target.ktMicro != null -> DeviceTarget.Family.KT_MICRO
                    else -> DeviceTarget.Family.WALKPLAY_READ_ONLY
                }
                val minimum = when (family) {
                    DeviceTarget.Family.KT_MICRO -> 64
                    DeviceTarget.Family.WALKPLAY -> {
                        throw IllegalStateException(
                                "$name is not opened through its HID report descriptor"
                        )
                    }
                    DeviceTarget.Family.WALKPLAY_READ_ONLY -> {
                        11
                    }
                    // FiiO needs 37 bytes for input and 38 for output, ID byte included.
                    DeviceTarget.Family.FIIO -> {
                        (if (kind == Kind.INPUT) 36 else 37) + 1
                    }
                    DeviceTarget.Family.MOONDROP -> {
                        17
                    }
                }
                if (raw < minimum) {
                    throw IllegalArgumentException(
                            ("$name ${kind.name.lowercase()} report 0x%02x is $raw bytes with the " +
                                    "ID; its protocol needs at least $minimum").format(reportId)
                    )
                }
            }
            // Both keys exist here, since owners and rawSizes gain keys together and rawSize
            // already threw for a missing one.
            if (owners.getValue(Key(reportId, Kind.INPUT))
                    != owners.getValue(Key(reportId, Kind.OUTPUT))) {
                throw IllegalArgumentException("Report kinds belong to different collections")
            }
        }

        fun rawSize(reportId: Int, kind: Kind): Int = rawSizes[Key(reportId, kind)]
                ?: throw IllegalStateException("Missing $kind report $reportId")

        /**
         * The payload of a received [raw] input report, without its report-ID byte. Fails unless
         * the ID and the length match.
         */
        fun payload(reportId: Int, raw: ByteArray): ByteArray {
            // The length check runs first, so raw[0] is read only when raw has the expected size.
            if (raw.size != rawSize(reportId, Kind.INPUT) ||
                    (raw[0].toInt() and 0xFF) != reportId) {
                throw IllegalArgumentException("Raw report ID/length mismatch")
            }

            // Drops the first byte: a 64-byte report yields a 63-byte payload.
            return raw.copyOfRange(1, raw.size)
        }

        override fun equals(other: Any?): Boolean = this === other || (
                other is Shape && rawSizes == other.rawSizes && owners == other.owners
                )

        override fun hashCode(): Int = rawSizes.hashCode() * 31 + owners.hashCode()

        override fun toString(): String = "Shape(rawSizes=$rawSizes, owners=$owners)"
    }

    class Key(
            val reportId: Int,
            val kind: Kind,
    ) {
        override fun equals(other: Any?): Boolean =
            other is Key && reportId == other.reportId && kind == other.kind

        override fun hashCode(): Int = reportId * 31 + kind.hashCode()
    }

    enum class Kind { INPUT, OUTPUT }
}
