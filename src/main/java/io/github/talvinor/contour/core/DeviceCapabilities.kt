package io.github.talvinor.contour.core

/** A device's EQ limits. */
data class DeviceCapabilities(
    val name: String,
    val vendorId: Int,
    val productId: Int,
    val bands: Int,
    val gainMinDb: Double,
    val gainMaxDb: Double,
    val freqMinHz: Double,
    val freqMaxHz: Double,
    val types: Set<FilterType>,
    /** The preamp is sent in whole dB. */
    @JvmField val preampWholeDb: Boolean,
    val shelfQScale: Double,
    val flatQ: Double,
    val coefficientRateHz: Double,
    val sampleRateHz: Int,
) {
    /** Every device of the catalogue takes Q from 0.1 to 10. */
    fun qRange(type: FilterType): ClosedFloatingPointRange<Double> = 0.1..10.0
}
