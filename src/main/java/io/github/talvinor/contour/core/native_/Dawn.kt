/*
 * Wraps a MoondropCodec snapshot so the app can report the DAC's active EQ index, gains and bands,
 * tell whether a profile is already on it, and import its bands. Only indexes in the model's
 * writableIndexes count as writable, and importable, holds, matches and importExact all depend on
 * that. Both comparisons first build a plan with MoondropCodec.planFor from the profile's bands
 * and effective preamp, and fail when the plan refuses any band. Any exception thrown while
 * planning or comparing becomes false through runCatching.
 */
package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.core.WalkPlay
import kotlin.math.roundToInt

/** Moondrop Dawn Pro 2 state as read from the DAC. */
data class Dawn(val model: MoondropCatalog.Model, val snapshot: MoondropCodec.Snapshot) :
    FamilyState {
    override val importable: Boolean get() = onWritableBank

    /** Whether the active EQ index is one of the indexes Contour writes. */
    val onWritableBank: Boolean get() = snapshot.model.writableIndexes.contains(snapshot.activeIndex.toInt())

    /**
     * The slot is the active EQ index, whether or not it is writable.
     */
    override val slot: Int get() = snapshot.activeIndex.toInt()

    /** Off Contour's bank, the note that a send writes nothing until the DAC is switched to one of its indexes. */
    val note: String?
        get() = if (onWritableBank) null else "The DAC is on EQ index $slot, one of its own presets. Switch the DAC to its PEQ mode " +
            "(EQ index ${snapshot.model.writableIndexes.sorted().joinToString(" or ")}): HOLD TO SEND writes the EQ the DAC is on."

    /** The firmware's PRE GAIN, if it was read. */
    override val preampDb: Double? get() = snapshot.preGain?.db

    /**
     * Gains are reported in tenths of a dB, so a global gain of -2.5 dB reads as -25; pre-gain is
     * omitted when it was not read.
     */
    override fun readings(): List<SettingReading> = listOfNotNull(
        SettingReading("eq-index", snapshot.activeIndex.toInt(), null),
        SettingReading(
            "global-gain",
            (snapshot.globalGain.db * 10).roundToInt(),
            null,
        ),
        snapshot.preGain?.let {
            SettingReading("pre-gain", (it.db * 10).roundToInt(), null)
        },
    )

    override fun describe(): String {
        val scope = if (onWritableBank) " (Contour's bank)" else {
            " (the unit's own; Contour writes index " +
                "${model.writableIndexes.sorted().joinToString(" or ")})"
        }
        val preGain = snapshot.preGain?.let { "${it.db} dB" } ?: "not read"
        return "DAWN PRO2: EQ index ${snapshot.activeIndex.toInt()}$scope\n" +
            "global gain ${snapshot.globalGain.db} dB; PRE GAIN $preGain\n" +
            snapshot.bands.joinToString("\n") {
                val t = it.nativeType
                val tag = if (t != 0) " stage $t" else ""
                "band ${it.index + 1} type $t $tag freq=${it.frequencyHz} Hz q=${it.qQ8 / 256.0} gain=${it.gainQ8 / 256.0} dB"
            }
    }

    /**
     * holds compares bands only and ignores PRE GAIN, while matches also requires the raw PRE GAIN
     * word to agree.
     */
    override fun holds(profile: Profile): Boolean = runCatching {
        onWritableBank && run {
            val plan = MoondropCodec.planFor(model, profile.bands, profile.effectivePreampDb())
            plan.refused.isEmpty() && plan.bands.all { want ->
                val got = snapshot.bands.singleOrNull { it.index == want.index } ?: return@all false
                // Off bands and zero-gain type 2 bands count as equal to each other.
                val wantInert = want.nativeType == 0 || (want.nativeType == 2 && want.gainQ8 == 0)
                val gotInert = got.nativeType == 0 || (got.nativeType == 2 && got.gainQ8 == 0)
                (wantInert && gotInert) ||
                    (want.nativeType == got.nativeType &&
                        want.frequencyHz == got.frequencyHz &&
                        want.qQ8 == got.qQ8 &&
                        want.gainQ8 == got.gainQ8)
            }
        }
    }.getOrDefault(false)

    override fun matches(profile: Profile): Boolean = runCatching {
        onWritableBank && snapshot.let {
            val plan = MoondropCodec.planFor(model, profile.bands, profile.effectivePreampDb())
            // MoondropCodec.matches returns the mismatches, so an empty list means every planned
            // band is on the active index. For example, an effective preamp of -3.5 dB must read
            // back as the raw word -896, and an unread PRE GAIN never matches.
            plan.refused.isEmpty() && MoondropCodec.matches(plan.bands, it.activeIndex.toInt(), it.bands).isEmpty()
                // PRE GAIN is compared by its raw word, not the rounded dB representation.
                && it.preGain?.rawQ8 == WalkPlay.jsRound(profile.effectivePreampDb() * 256).toInt()
        }
    }.getOrDefault(false)

    /**
     * The unit's bands up to the last one that is not neutral. Bands of no known type
     * come back as disabled flat PEAKs; a pass filter with gain is refused.
     */
    override fun importExact(): ImportedEq? {
        require(onWritableBank) {
            "DAWN PRO2 is on EQ index ${snapshot.activeIndex}, not one of Contour's banks (" +
                "${model.writableIndexes.sorted().joinToString(", ")}): nothing to open"
        }
        val sorted = snapshot.bands.sortedBy { it.index }
        // Trailing bands are dropped when they are off (type 0) or identical to
        // MoondropCodec.neutralBand for their index; if every band is like that, indexOfLast gives
        // -1 and only the first band is kept.
        val field =
            sorted.take(
                sorted.indexOfLast { band ->
                    band.nativeType != 0 && run {
                        val neutral = MoondropCodec.neutralBand(band.index)
                        band.nativeType != neutral.nativeType ||
                            band.frequencyHz != neutral.frequencyHz ||
                            band.qQ8 != neutral.qQ8 ||
                            band.gainQ8 != neutral.gainQ8
                    }
                }.coerceAtLeast(0) + 1,
            )
        val bands =
            field.map { b ->
                val q = b.qQ8 / 256.0
                // Q8 values are divided by 256, so qQ8 384 is Q 1.5 and gainQ8 -768 is -3 dB.
                val gain = b.gainQ8 / 256.0
                val type = MoondropCatalog.TYPES[b.nativeType]
                // Off bands and type numbers missing from MoondropCatalog.TYPES keep their
                // position as disabled flat PEAKs, with frequency clamped to 20–20000 Hz and Q to
                // 0.1–10.
                if (b.nativeType == 0 || type == null) {
                    return@map Band(
                        id = "dac${b.index}",
                        type = FilterType.PEAK,
                        freqHz = b.frequencyHz.toDouble().coerceIn(20.0, 20_000.0),
                        gainDb = 0.0,
                        q = q.coerceIn(0.1, 10.0),
                        enabled = false,
                    )
                }
                require(!Proven.isPass(type) || b.gainQ8 == 0) {
                    "Band ${b.index + 1}: ${type.name.replace('_', ' ')} has gain $gain dB " +
                        "on the DAC; Contour keeps pass filters at 0 dB"
                }
                // Pass filters import with 0 dB gain, and shelf Q is divided by the model's
                // shelfQScale.
                Band(
                    id = "dac${b.index}",
                    type = type,
                    freqHz = b.frequencyHz.toDouble(),
                    gainDb = if (Proven.isPass(type)) 0.0 else gain,
                    q = if (Proven.isShelf(type)) q / model.shelfQScale else q,
                    enabled = true,
                )
            }
        // The preamp is carried over only when PRE GAIN was read and lies between -128 and 0 dB;
        // otherwise null is passed.
        return ImportedEq(bands, preampDb?.takeIf { it <= 0.0 && it >= -128.0 })
    }
}
