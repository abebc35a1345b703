package io.github.talvinor.contour.core

import kotlin.math.floor

/**
 * The preamp of a device that takes it in whole dB: the profile's preamp (auto when null) plus
 * what its shelves add, floored, within [minDb]..[maxDb].
 */
class PreampRules(val minDb: Int, val maxDb: Int) {
    /**
     * What the shelves add to the device preamp. The WalkPlay devices write their shelves as
     * filters of their own, so nothing.
     */
    fun shelfOffset(bands: List<Band>): Double = 0.0

    /** The whole-dB preamp the device gets; a null [preampDb] is auto. Throws when out of range. */
    fun devicePreamp(bands: List<Band>, preampDb: Double?): Int {
        val device = floor(shelfOffset(bands) + (preampDb ?: Preamp.auto(bands).toDouble()) + 1e-6).toInt()
        require(device in minDb..maxDb) { "Preamp $device dB outside $minDb..$maxDb dB range" }
        return device
    }
}
