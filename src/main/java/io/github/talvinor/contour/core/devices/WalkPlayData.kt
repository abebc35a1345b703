package io.github.talvinor.contour.core.devices

import io.github.talvinor.contour.core.DeviceCapabilities
import io.github.talvinor.contour.core.FilterType

/**
 * Table-only facts of a Walkplay wire family. [caps] assembles the full
 * [DeviceCapabilities].
 */
data class WalkPlayData(
    @JvmField val id: String,
    @JvmField val name: String,
    val vendorId: Short = 13058,
    @JvmField val productId: Int,
    @JvmField val usbName: String?,
    @JvmField val schemeNo: Byte,
    val reportId: Byte = 75,
    val bandLen: Byte,
    val bands: Byte,
    val gainMinDb: Double = -10.0,
    val gainMaxDb: Double = 10.0,
    val qMin: Double = 0.1,
    val qMax: Double = 10.0,
    val freqMinHz: Double = 20.0,
    val freqMaxHz: Double = 20000.0,
    @JvmField val types: Set<FilterType>,
    val shelfQScale: Double,
    val coefficientRateHz: Double,
    val preampWholeDb: Boolean = true,
    val preampMinDb: Int = -30,
    val preampMaxDb: Int = 0,
    val factoryFlat: List<FlatBand>,
    val readBoundsHz: IntRange?,
    val readBoundsDb: ClosedFloatingPointRange<Double>?,
) {
    /** The generated tables' form: the fields that differ between the families. */
    constructor(
        id: String, name: String, productId: Int, usbName: String?, schemeNo: Int, bandLen: Int, bands: Int,
        types: Set<FilterType>, shelfQScale: Double, coefficientRateHz: Double, factoryFlat: List<FlatBand>,
        readBoundsHz: IntRange?, readBoundsDb: ClosedFloatingPointRange<Double>?,
    ) : this(
        id = id, name = name, productId = productId, usbName = usbName, schemeNo = schemeNo.toByte(),
        bandLen = bandLen.toByte(), bands = bands.toByte(), types = types, shelfQScale = shelfQScale,
        coefficientRateHz = coefficientRateHz, factoryFlat = factoryFlat, readBoundsHz = readBoundsHz,
        readBoundsDb = readBoundsDb,
    )

    /**
     * Vendor id, gain and frequency limits are passed as literals rather than taken from the
     * fields of the same name, so overriding those fields leaves the capabilities unchanged.
     * preampWholeDb, flatQ and sampleRateHz are the same for every family.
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
        preampWholeDb = true,
        shelfQScale = shelfQScale,
        flatQ = 0.0,
        coefficientRateHz = coefficientRateHz,
        sampleRateHz = 8192,
    )
}
