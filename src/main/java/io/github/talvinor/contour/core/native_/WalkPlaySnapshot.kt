package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.WalkPlay

/**
 * A captured copy of a device's EQ state: the preset [slot], the [preampDb], the
 * [firmware] it was read from and its [bands].
 */
class WalkPlaySnapshot(
    val slot: Int,
    val preampDb: Int,
    val firmware: String,
    val bands: List<WalkPlay.DeviceBand>,
) {
    /**
     * Bands are compared by content, so changing the list changes equality.
     */
    override fun equals(other: Any?) = this === other || (other is WalkPlaySnapshot &&
        firmware == other.firmware && slot == other.slot && bands == other.bands && preampDb == other.preampDb)

    /**
     * Uses the same fields as equals, so equal snapshots hash alike.
     */
    override fun hashCode() = (((firmware.hashCode() * 31 + slot) * 31 + bands.hashCode()) * 31 + preampDb)

    override fun toString() = "WalkPlaySnapshot(firmware=$firmware, slot=$slot, bands=$bands, preampDb=$preampDb)"
}
