package io.github.talvinor.contour.core.devices

import io.github.talvinor.contour.core.DeviceCapabilities

/**
 * Table-only facts of a Walkplay wire family. [caps] assembles the full
 * [DeviceCapabilities].
 */
data class WalkPlayData(
    val id: String,
    val name: String,
    val vendorId: Short = 13058,
    val productId: Char,
    val usbName: String?,
    val schemeNo: Byte,
    val reportId: Byte = 75,
    val bandLen: Byte,
    val bands: Byte,
    val gainMinDb: Double = -10.0,
    val gainMaxDb: Double = 10.0,
    val qMin: Double = 0.1,
    val qMax: Double = 10.0,
    val freqMinHz: Double = 20.0,
    val freqMaxHz: Double = 20000.0,
    val types: Set<FilterType>,
    val shelfQScale: Double,
    val coefficientRateHz: Double,
    val preampWholeDb: Boolean = true,
    val preampMinDb: Int = -30,
    val preampMaxDb: Int = 0,
    val factoryFlat: List<Int>,
    val readBoundsHz: IntRange?,
    val readBoundsDb: ClosedFloatingPointRange<Double>?,
) {
    /**
     * Vendor id, gain and frequency limits are passed as literals rather than taken from the
     * fields of the same name, so overriding those fields leaves the capabilities unchanged.
     * gainBounded, flatQ and sampleRateHz are the same for every family.
     */
    fun caps() = DeviceCapabilities(
        name = name,
        vendorId = 13058,
        productId = productId,
        bands = bands.toInt(),
        gainMinDb = -10.0,
        gainMaxDb = 10.0,
        freqMinHz = 20.0,
        freqMaxHz = 20000.0,
        types = types,
        gainBounded = true,
        shelfQScale = shelfQScale,
        flatQ = 0.0,
        coefficientRateHz = coefficientRateHz,
        sampleRateHz = 8192,
    )
}
