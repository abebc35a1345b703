/*
 * Holds one readback of the DAC's active EQ and turns it back into editable EQ, or checks it
 * against a profile. Both importExact and matches try familyState first, then nativeState, and
 * only then the register bands under protocol, so the first non-null state decides the path. The
 * register path accepts a readback only when re-planning the recovered bands reproduces the read
 * registers and preamp. It has a narrower fallback for bands the planner refuses but that still
 * encode to the same registers. refusalText turns a rejection into UI text depending on the build
 * channel.
 */
package io.github.talvinor.contour.usb

import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.BuildChannel
import io.github.talvinor.contour.core.DacImport
import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.ProtocolMicro
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.WalkPlay.DeviceBand
import io.github.talvinor.contour.core.WalkPlay.Registers
import io.github.talvinor.contour.core.native_.FamilyState
import io.github.talvinor.contour.core.native_.NativeState
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.coreTexts

/** The DAC's answer to "what EQ is active right now". */
data class DacSnapshot(
    val firmware: String,
    val slot: Int,
    val bands: List<DeviceBand>,
    val preampDb: Int?,
    val readMs: Long,
    // Null when this slot holds exact family state the common DeviceProtocol cannot represent.
    val protocol: DeviceProtocol?,
    // Present only when importExact() is the truth; then bands/preamp are projections for UI display.
    val nativeState: NativeState.Fiio? = null,
    val target: DeviceTarget =
        when (checkNotNull(protocol)) {
            /**
             * The default target needs a non-null protocol, so a snapshot built with a null
             * protocol must pass target explicitly or construction throws.
             */
            DeviceProtocol.MICRO -> DeviceTarget.MICRO
            DeviceProtocol.MAX -> DeviceTarget.MAX
            DeviceProtocol.TRN -> DeviceTarget.TRN
        },
    val familyState: FamilyState? = null,
)
{
    /**
     * Recovers the state read from the DAC as editable EQ, accepted only when it re-encodes
     * to exactly the registers the DAC reported.
     */
    fun importExact(): DacImport {
        // Family state wins over every other field; a null result or any thrown error becomes a
        // Rejected carrying the error message.
        familyState?.let { state ->
            return runCatching { DacImport.Ready(checkNotNull(state.importExact()), null) as DacImport }
                .getOrElse { DacImport.Rejected(listOf(it.message ?: "The DAC state cannot be imported exactly")) }
        }
        // Native state is decoded by its own codec from the raw bytes; failures become Rejected
        // rather than propagating.
        nativeState?.let { native ->
            return runCatching {
                val eq = native.codec.importExact(native.raw)
                DacImport.Ready(ImportedEq(eq.bands, eq.preampDb), null)
            }.getOrElse { DacImport.Rejected(listOf(it.message ?: "Native state cannot be imported exactly")) }
        }
        // From here the register path needs both protocol and preamp; a null in either throws
        // here, outside any runCatching.
        val protocol = checkNotNull(protocol)
        val preamp = checkNotNull(preampDb)
        val deviceBands = bands
        when (protocol) {
            // MICRO has its own exact import, so none of the checks below apply to it.
            DeviceProtocol.MICRO ->
                return ProtocolMicro.importExact(deviceBands, preamp)
            DeviceProtocol.TRN -> {
                val bandCount = deviceBands.size
                // Every slot must be present and the band at position i must report register index
                // i, otherwise slot positions cannot be trusted.
                if (bandCount != protocol.caps.bands || deviceBands.indices.any { deviceBands[it].registers.index != it }) {
                    return DacImport.Rejected(listOf("Expected all ${protocol.caps.bands} DAC slots in order"))
                }
                // Accepted preamp lies from -30 up to protocol.preampMax inclusive.
                if (preamp > protocol.preampMax || preamp < -30)
                    return DacImport.Rejected(listOf("DAC preamp outside supported policy"))
                // Disabled slots are dropped and counted; the count only feeds the note returned
                // with a successful import.
                val active = deviceBands.filter(DeviceBand::enabled)
                val disabled = bandCount - active.size
                if (active.isEmpty()) return DacImport.Rejected(listOf("DAC holds no enabled band"))
                // Enabled bands packed to the front of the slots, the rest flat.
                val full = List(protocol.caps.bands) { ix ->
                    active.getOrNull(ix)?.registers?.let { Registers(ix, it.freq, it.q256, it.gain256, it.typeCode) }
                        ?: protocol.flatBand(ix).registers()
                }
                // Finds the last packed slot that differs from flat; with none shaped, indexOfLast
                // gives -1 and maxOf keeps one band, so three active bands shaped only at 0 and 1
                // import as two.
                val lastShaped = active.indices.indexOfLast { full[it] != protocol.flatBand(it).registers() }
                // Register type codes allowed by the protocol's capabilities; any imported band
                // outside this set rejects the whole import.
                val supportedCodes = protocol.caps.types.map { WalkPlay.typeCode(it) }.toSet()
                val contour = active.take(maxOf(0, lastShaped) + 1).mapIndexed { ix, band ->
                    val r = band.registers
                    if (r.typeCode !in supportedCodes)
                        return DacImport.Rejected(listOf("DAC band ${r.index + 1}: unsupported type"))
                    // Gain is stored in 1/256 dB, so gain256 of -768 imports as -3.0 dB; Q is
                    // mapped back through intendedQ for the band type.
                    Band(
                        id = "dac$ix",
                        type = band.type,
                        freqHz = r.freq.toDouble(),
                        gainDb = r.gain256 / 256.0,
                        q = WalkPlay.intendedQ(r.q256, band.type, protocol.caps),
                        true,
                    )
                }
                val preampValue = preamp.toDouble()
                val imported = ImportedEq(contour, preampValue)
                // With two disabled slots this reads " 2 disabled DAC slots left out."; trimming
                // below drops the leading space, and an empty note becomes null.
                val leftOut =
                    if (disabled == 0) "" else " $disabled disabled DAC slot${if (disabled == 1) "" else "s"} left out."
                val plan = protocol.plan(contour, preampValue)
                if (plan is DevicePlan.Ready) {
                    // The comparison is against the packed full list, not the raw slots, because
                    // the import keeps only enabled bands moved to the front.
                    if (protocol.matches(plan, full, preamp))
                        return DacImport.Ready(imported, leftOut.trim().ifEmpty { null })
                    return DacImport.Rejected(listOf("DAC state cannot be re-encoded exactly"))
                }
                val issues = (plan as DevicePlan.Rejected).issues
                // Only refusals of these two kinds are tolerated; any other planner issue leads
                // straight to rejection.
                val blockedOnly = issues.all {
                    " cannot be represented safely." in it ||
                        it.endsWith(": outside ${protocol.caps.name} supported types/ranges")
                }
                if (blockedOnly) {
                    // Encodes the bands directly, bypassing the planner's refusal, and fills the
                    // remaining slots flat, so the result can be compared register for register.
                    val writes =
                        List(protocol.caps.bands) { ix ->
                            if (ix < contour.size) {
                                WalkPlay.bandWrite(ix, contour[ix], protocol.caps)
                            } else {
                                protocol.flatBand(ix)
                            }
                        }
                    // When the direct encoding reproduces the readback, the bands are imported
                    // with every issue ending in a period, followed by the blocked-send note and
                    // any disabled-slot note.
                    if (protocol.matches(DevicePlan.Ready(preamp, writes), full, preamp))
                        return DacImport.Ready(
                            imported,
                            issues.joinToString(" ") { if (it.endsWith(".")) it else "$it." } +
                                " Sending it back stays blocked until you change the band." + leftOut,
                        )
                }
                return DacImport.Rejected(listOf("DAC state cannot be re-encoded exactly"))
            }
            // MAX continues with the checks below, which keep every slot in place instead of
            // packing enabled bands.
            DeviceProtocol.MAX -> Unit
        }
        if (deviceBands.size != protocol.caps.bands || deviceBands.indices.any { deviceBands[it].registers.index != it })
            return DacImport.Rejected(listOf("Expected all ${protocol.caps.bands} DAC slots in order"))
        if (preamp > protocol.preampMax || preamp < -30)
            return DacImport.Rejected(listOf("DAC preamp outside supported policy"))
        // Trailing flat slots are not imported.
        val lastShaped = deviceBands.indexOfLast { it.registers != protocol.flatBand(it.registers.index).registers() }
        val contour = mutableListOf<Band>()
        for (band in deviceBands.take(maxOf(0, lastShaped) + 1)) {
            val r = band.registers
            // Unlike TRN, a disabled band at or before the last shaped slot rejects the import
            // rather than being left out.
            if (!band.enabled || r.typeCode !in setOf(2, 1, 3))
                return DacImport.Rejected(listOf("DAC band ${r.index + 1}: disabled or unsupported type"))
            contour += Band(
                id = "dac${r.index}",
                type = band.type,
                freqHz = r.freq.toDouble(),
                gainDb = r.gain256 / 256.0,
                q = WalkPlay.intendedQ(r.q256, band.type, protocol.caps),
                true,
            )
        }
        val imported = ImportedEq(contour, preamp.toDouble())
        val plan = protocol.plan(contour, preamp.toDouble())
        // MAX tolerates only the "cannot be represented" refusal, not the out-of-range one that
        // TRN also accepts.
        if (plan is DevicePlan.Rejected && plan.issues.all { " cannot be represented safely." in it }) {
            val writes =
                List(protocol.caps.bands) { ix ->
                    if (ix < contour.size) {
                        WalkPlay.bandWrite(ix, contour[ix], protocol.caps)
                    } else {
                        protocol.flatBand(ix)
                    }
                }
            // Compared against the raw read registers, since MAX slots were not repacked.
            if (protocol.matches(DevicePlan.Ready(preamp, writes), deviceBands.map { it.registers }, preamp))
                return DacImport.Ready(imported, plan.issues.joinToString(" ") + " Sending it back stays blocked until you change the band.")
        }
        // A Ready plan that does not reproduce the registers falls through to rejection.
        if (plan is DevicePlan.Ready && protocol.matches(plan, deviceBands.map { it.registers }, preamp))
            return DacImport.Ready(imported, null)
        return DacImport.Rejected(listOf("DAC state cannot be re-encoded exactly"))
    }

    /** Did these EQ parameters read back from the DAC exactly as expected? */
    fun matches(profile: Profile): Boolean {
        val expected = profile.preampDb
        val wanted = profile.bands
        familyState?.let { return it.matches(profile) }
        nativeState?.let { state ->
            val raw = state.raw
            return runCatching {
                val codec = state.codec
                // Pads the bands to the device's slot count and uses the effective preamp so the
                // planned bytes cover the whole device state.
                val desired =
                    profile.copy(
                        bands = codec.padToDeviceCount(wanted),
                        preampDb = profile.effectivePreampDb(),
                    )
                // Plans a send to the slot the DAC reported active and compares only the expected
                // bytes; any exception counts as a mismatch.
                val expectedBytes = codec.planOnExplicitSend(raw.activeSlot, desired).expected
                codec.matches(expectedBytes, raw)
            }.getOrDefault(false)
        }
        val protocol = checkNotNull(protocol)
        // Read-back registers in the order the DAC reported them.
        val rb = bands.map { it.registers }
        val preamp = checkNotNull(preampDb)
        return when (protocol) {
            // MICRO plans with its own capabilities and effective preamp ceiling; a plan the
            // protocol refuses can never match.
            DeviceProtocol.MICRO ->
                when (
                    val plan =
                        ProtocolMicro.plan(
                            wanted,
                            expected,
                            ProtocolMicro.CAPABILITIES,
                            ProtocolMicro.PREAMP_MAX_EFFECTIVE_DB,
                        )
                ) {
                    is DevicePlan.Ready -> ProtocolMicro.matches(plan, rb, preamp)
                    is DevicePlan.Rejected -> false
                }
            else -> {
                when (val plan = protocol.plan(wanted, expected)) {
                    is DevicePlan.Ready -> protocol.matches(plan, rb, preamp)
                    is DevicePlan.Rejected -> false
                }
            }
        }
    }
    companion object {
        @JvmStatic
        fun refusalText(rejected: DacImport.Rejected): UiText =
            if (Proven.channel == BuildChannel.PERF)
                coreTexts(rejected.issues)
            else
                UiText.Res(R.string.dac_import_not_exact)
    }
}
