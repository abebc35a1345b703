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

    /** Why [band], band [n], is outside these limits, in the core's English; null when it is not. */
    fun bandIssue(n: Int, band: Band): String? {
        val q = qRange(band.type)
        return when {
            band.type !in types -> "Band $n: ${band.type} is not supported by $name"
            band.freqHz !in freqMinHz..freqMaxHz ->
                "Band $n: ${Proven.num(band.freqHz)} Hz outside ${Proven.num(freqMinHz)}-${Proven.num(freqMaxHz)} Hz"
            band.gainDb !in gainMinDb..gainMaxDb ->
                "Band $n: ${Proven.num(band.gainDb)} dB outside ${Proven.num(gainMinDb)}..${Proven.num(gainMaxDb)} dB"
            band.q !in q -> "Band $n: Q ${band.q} outside ${q.start}-${q.endInclusive}"
            else -> null
        }
    }
}
