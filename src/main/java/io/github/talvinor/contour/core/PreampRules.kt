package io.github.talvinor.contour.core

import kotlin.math.floor

/**
 * The preamp of a device that takes it in whole dB and carries its high shelves' gain in the
 * preamp: the device preamp is the profile's preamp plus the shelf offset, floored.
 */
class PreampRules(val minDb: Int, val maxDb: Int) {
    /** The gain of the enabled high shelves. */
    fun shelfOffset(bands: List<Band>): Double =
        bands.filter { it.enabled && it.type == FilterType.HIGH_SHELF }.sumOf { it.gainDb }

    /** The whole-dB preamp the device gets; a null [preampDb] is auto. Throws when out of range. */
    fun devicePreamp(bands: List<Band>, preampDb: Double?): Int {
        val device = floor(shelfOffset(bands) + (preampDb ?: Preamp.auto(bands).toDouble()) + 1e-6).toInt()
        require(device in minDb..maxDb) { "Preamp $device dB outside $minDb..$maxDb dB range" }
        return device
    }
}
