/*
 * Presents the registers read from a KtMicroCatalog DAC through the shared FamilyState view:
 * readings and a text dump, checks of whether a profile is already held, and an import of the
 * stored bands. The checks compile the profile with KtMicroCodec against the same snapshot and
 * compare it band by band. An eqControl of 3 counts as EQ on throughout.
 */
package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.core.Profile

/** EQ state of a [KtMicroCatalog] model as read from its registers. */
data class Allegro(
    val model: KtMicroCatalog.Model,
    val snapshot: KtMicroCodec.Snapshot,
    val globalGain: KtMicroCodec.RegisterValue?,
) : FamilyState {
    /**
     * The slot is fixed at 0, importable is always true, and no preamp is reported for this
     * family.
     */
    override val slot: Int get() = 0

    override val importable: Boolean get() = true

    override val preampDb: Double? get() = null

    override fun readings(): List<SettingReading> = listOfNotNull(
        // The EQ switch reads as 1 (on) or 0 (off).
        SettingReading("eq-switch", if (snapshot.eqControl == 3) 1 else 0, null),
        globalGain?.value?.firstOrNull()?.takeIf {
            // Only the first byte of the global gain register is used, and only when it is one of
            // the catalog's user steps; otherwise listOfNotNull drops the reading.
            it in KtMicroCatalog.allegro.globalGainUserSteps
        }?.let { SettingReading("global-gain", it, null) },
    )

    override fun describe(): String {
        val eq = if (snapshot.eqControl == 3) "ON" else "OFF"
        val digital = snapshot.digitalGain?.let {
            it.rightDb?.let { r -> "digital DAC gain L ${it.leftDb} dB / R $r dB (read-only)" }
                ?: "digital DAC gain ${it.leftDb} dB (single DAC; read-only)"
        } ?: "digital DAC gain unknown"
        val gain = globalGain?.value?.joinToString(" ") { "%02x".format(it) } ?: "not read"
        return "${model.productName}: EQ $eq; $digital; Global Gain register 0x3B $gain (raw)\n" +
            snapshot.bands.joinToString("\n") {
                "band ${it.index} type ${it.nativeType} q=${it.qMilli}/1000 " +
                    "gain=${it.gainTenths}/10 freq=${it.storedFrequencyHz}"
            }
    }

    /**
     * holds ignores the EQ switch, so matches adds the requirement that EQ is on.
     */
    override fun matches(profile: Profile): Boolean = snapshot.eqControl == 3 && holds(profile)

    override fun holds(profile: Profile): Boolean = runCatching {
        // The comparison is made with the preamp zeroed.
        val planned = profile.copy(preampDb = 0.0)
        val eqOn = snapshot.eqControl == 3
        val chain = KtMicroCodec.compile(planned, snapshot, eqOn)

        chain.bands.all { want ->
            val got = snapshot.bands.singleOrNull { it.index == want.index } ?: return@all false
            // A band that is flat on both sides counts as equal whatever its type, frequency or Q.
            if (want.gainTenths == 0 && got.gainTenths == 0) return@all true
            want.nativeType == got.nativeType &&
                want.storedFrequencyHz == got.storedFrequencyHz &&
                want.qMilli == got.qMilli &&
                want.gainTenths == got.gainTenths
        }
    }.getOrDefault(false)

    /** The DAC's bands up to the last one that is not neutral, as PEAK bands. */
    override fun importExact(): ImportedEq? {
        val unique = snapshot.bands.take(
            snapshot.bands.indexOfLast {
                // A band is kept if it has gain, or if it is type 0 with a frequency other than
                // 100 or a Q other than 1000; when no band qualifies, indexOfLast gives -1, which
                // is coerced to 0, so the first band is still returned.
                it.gainTenths != 0 || (it.nativeType == 0 && (it.storedFrequencyHz != 100 || it.qMilli != 1000))
            }.coerceAtLeast(
                0,
            ) + 1,
        )
        unique.forEach {
            require(it.nativeType == 0) {
                "Band ${it.index + 1}: the DAC holds a shelf; Contour writes PEAK bands to the ${model.productName} only"
            }
        }
        // Stored frequency is scaled by 48000/24000, so a stored 500 imports as 1000 Hz;
        // gainTenths -35 becomes -3.5 dB and qMilli 1500 becomes Q 1.5.
        val bands = unique.map { b ->
            Band(
                id = "dac${b.index}",
                type = FilterType.PEAK,
                freqHz = b.storedFrequencyHz * 48_000.0 / 24_000,
                gainDb = b.gainTenths / 10.0,
                q = b.qMilli / 1000.0,
                enabled = true,
            )
        }
        return ImportedEq(bands, 0.0)
    }
}
