package io.github.talvinor.contour.core.devices

/** Device facts not in the generated records yet. */
object PendingRecords {
    /** The Dawn Pro 2's EQ indexes: its presets and its two PEQ banks (7 and 9). */
    @JvmField
    val DAWN_EQ_INDEX_RANGE: IntRange = 0..9
}
