package io.github.talvinor.contour.core

import kotlin.math.floor

/** The Protocol Micro code: plans writes and imports for the Micro and the devices it drives. */
object ProtocolMicro {
    /** The highest preamp Contour sends to a device driven by this code. */
    const val PREAMP_MAX_EFFECTIVE_DB = 0

    val CAPABILITIES: DeviceCapabilities get() = DeviceProtocol.MICRO.caps

    /**
     * Every band slot of [caps]: the profile's bands in order, disabled ones and the slots past
     * them flat. Rejected when a band or the preamp (auto when null) is outside [caps].
     */
    fun plan(bands: List<Band>, preampDb: Double?, caps: DeviceCapabilities, preampMaxDb: Int): DevicePlan =
        protocolOf(caps).let { protocol -> plan(bands, preampDb, caps, preampMaxDb) { protocol.flatBand(it).copy(coefficientRateHz = caps.coefficientRateHz) } }

    /** The protocol whose capabilities [caps] are, whose factory-flat bands fill the slots; the Micro for a device it drives. */
    private fun protocolOf(caps: DeviceCapabilities): DeviceProtocol = DeviceProtocol.entries.firstOrNull { it.caps == caps } ?: DeviceProtocol.MICRO

    /** [plan] with the flat band of each slot from [flat]. */
    internal fun plan(
        bands: List<Band>, preampDb: Double?, caps: DeviceCapabilities, preampMaxDb: Int, flat: (Int) -> WalkPlay.BandWrite,
    ): DevicePlan {
        val issues = ArrayList<String>()
        if (bands.size > caps.bands) issues += "${bands.size} bands; ${caps.name} accepts ${caps.bands}; no truncation"
        bands.forEachIndexed { i, b ->
            if (!b.enabled) return@forEachIndexed
            val issue = caps.bandIssue(i + 1, b)
            if (issue != null) issues += issue
            else if (runCatching { WalkPlay.bandWriteReport(WalkPlay.bandWrite(i, b, caps), 0, 0) }.isFailure) {
                issues += "${caps.name} band ${i + 1} cannot be represented safely. " +
                    if (Proven.isShelf(b.type)) "Reduce the boost, raise the shelf frequency or adjust Q." else "Reduce the boost or adjust frequency/Q."
            }
        }
        val preampMin = DeviceProtocol.MICRO.data.preampMinDb
        val preamp = floor((preampDb ?: Preamp.auto(bands).toDouble()) + 1e-6).toInt()
        if (preamp !in preampMin..preampMaxDb) issues += "Preamp $preamp dB outside $preampMin..$preampMaxDb dB range"
        if (issues.isNotEmpty()) return DevicePlan.Rejected(issues)
        val writes = (0 until caps.bands).map { i ->
            val band = bands.getOrNull(i)
            if (band == null || !band.enabled) flat(i)
            else WalkPlay.bandWrite(i, band, caps)
        }
        return DevicePlan.Ready(preamp, writes)
    }

    /** The device holds [ready]: its registers, in band order, and its preamp. */
    fun matches(ready: DevicePlan.Ready, registers: List<WalkPlay.Registers?>, preampDb: Int): Boolean =
        ready.preampDb == preampDb && ready.bands.indices.all { ready.bands[it].registers() == registers.getOrNull(it) }

    /**
     * The device's bands up to the last one that is not factory-flat, as an EQ; rejected when a
     * band has a type Contour can't edit.
     */
    fun importExact(bands: List<WalkPlay.DeviceBand>, preampDb: Int, caps: DeviceCapabilities = CAPABILITIES): DacImport {
        val issues = ArrayList<String>()
        val out = ArrayList<Band>()
        val protocol = protocolOf(caps)
        val shaped = bands.indexOfLast { it.registers != protocol.flatBand(it.registers.index).registers() }
        bands.take(maxOf(0, shaped) + 1).forEachIndexed { i, d ->
            val r = d.registers
            val type = d.type
            if (type !in caps.types) {
                issues += "Band ${i + 1}: type unsupported"
                return@forEachIndexed
            }
            out += Band("b${i + 1}", type, r.freq.toDouble(), r.gain256 / 256.0, WalkPlay.intendedQ(r.q256, type, caps), d.enabled)
        }
        return if (issues.isEmpty()) DacImport.Ready(ImportedEq(out, preampDb.toDouble()), null) else DacImport.Rejected(issues)
    }
}
