package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.DeviceTarget

/**
 * Report sizes are keyed by report ID and kind, so one ID can have both an input and an output
 * report.
 */
object NativeHidReports {
    /** Raw report sizes (report-ID byte included) and the collection owning each report. */
    class Shape(
            val rawSizes: LinkedHashMap<Key, Int>,
            val owners: LinkedHashMap<Key, Int>,
    ) {
        /** Fails unless both kinds of report [reportId] fit [target]'s protocol and share a collection. */
        fun qualify(target: DeviceTarget, reportId: Int) {
            // Output is checked before input, so a short output report is the one reported when
            // both are short.
            for (kind in listOf(Kind.OUTPUT, Kind.INPUT)) {
                val name = target.caps.name
                val raw = rawSize(reportId, kind)
                // The first non-null family handle wins. A target with none of them is treated as
                // read-only WalkPlay.
                val family = when {
                    target.walkplay != null -> DeviceTarget.Family.WALKPLAY
                    target.fiio != null -> DeviceTarget.Family.FIIO
                    target.moondrop != null -> DeviceTarget.Family.MOONDROP
                    target.ktMicro != null -> DeviceTarget.Family.KT_MICRO
                    else -> DeviceTarget.Family.WALKPLAY_READ_ONLY
                }
                // Minimums count the report-ID byte. For example, FiiO needs 37 bytes for input
                // and 38 for output.
                val minimum = when (family) {
                    DeviceTarget.Family.KT_MICRO -> 64
                    // Full WalkPlay targets are opened another way, so qualifying one here always
                    // fails.
                    DeviceTarget.Family.WALKPLAY -> {
                        throw IllegalStateException(
                                "$name is not opened through its HID report descriptor"
                        )
                    }
                    DeviceTarget.Family.WALKPLAY_READ_ONLY -> {
                        11
                    }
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
            // Runs only after both sizes passed. getValue throws if either kind is missing from
            // owners.
            if (owners.getValue(Key(reportId, Kind.INPUT))
                    != owners.getValue(Key(reportId, Kind.OUTPUT))) {
                throw IllegalArgumentException("Report kinds belong to different collections")
            }
        }

        /**
         * A missing size is an IllegalStateException, not a size failure.
         */
        fun rawSize(reportId: Int, kind: Kind): Int = rawSizes[Key(reportId, kind)]
                ?: throw IllegalStateException("Missing $kind report $reportId")

        /**
         * The payload of a received [raw] input report, without its report-ID byte. Fails unless
         * the ID and the length match.
         */
        fun payload(reportId: Int, raw: ByteArray): ByteArray {
            // The length is tested first, so raw[0] is read only when raw has the expected size.
            // The mask reads the ID as unsigned, so IDs 0x80 to 0xFF match.
            if (raw.size != rawSize(reportId, Kind.INPUT) ||
                    (raw[0].toInt() and 0xFF) != reportId) {
                throw IllegalArgumentException("Raw report ID/length mismatch")
            }

            // Drops the ID byte. For example, a 65-byte report gives a 64-byte payload.
            return raw.copyOfRange(1, raw.size)
        }

        /**
         * Map equality ignores insertion order, so two shapes built in different orders are equal.
         */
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
        /**
         * Value equality lets a freshly built Key find an entry in rawSizes or owners.
         */
        override fun equals(other: Any?): Boolean =
            other is Key && reportId == other.reportId && kind == other.kind

        override fun hashCode(): Int = reportId * 31 + kind.hashCode()
    }

    enum class Kind { INPUT, OUTPUT }
}
