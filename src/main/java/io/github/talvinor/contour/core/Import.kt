/*
 * Turns imported EQ text into an ImportedEq and fits it to a DAC's limits. Parsing tries APO text
 * first and falls back to EqByEar JSON when APO fails or yields no bands. fit takes one of two
 * paths. For a target with preamp rules, it removes, trims and clamps bands and notes each change.
 * For any other target, it only tidies empty bands and notes what still blocks sending. Notes
 * already on the EQ come before the new ones.
 */
package io.github.talvinor.contour.core

import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.coreTexts

/** Pasted or opened EQ text: Equalizer APO text, else EqByEar JSON; null when neither has bands. */
fun parseImportedEq(text: String?): ImportedEq? =
    if (text.isNullOrBlank()) null
    else runCatching { ApoText.parseImport(text) }.getOrNull()?.takeIf { it.bands.isNotEmpty() }
        ?: runCatching { EqByEarJson.parse(text) }.getOrNull()?.takeIf { it.bands.isNotEmpty() }

/** [eq] fitted to [target]'s limits, with notes of what changed or blocks sending. */
fun fit(eq: ImportedEq, target: DeviceTarget): Pair<ImportedEq, UiText?> {
    // Notes carried in on the EQ. The first branch shadows this name with its own list.
    val notes = eq.notes
    val preampDb = eq.preampDb
    var bands = eq.bands
    val pair = if (target.preampRules != null) {
        val caps = target.caps
        val notes = ArrayList<UiText>()

        // Filter Gating
        val dropped: Int = bands.count { bandIt -> !caps.types.contains(bandIt.type) }
        if (dropped > 0) {
            // A band of a type the DAC lacks is removed whatever its gain.
            bands = bands.filter { caps.types.contains(it.type) }
            notes.add(UiText.Plural(R.plurals.import_unsupported_filters_dropped, dropped, listOf(dropped)))
        }

        // Empty Dropping
        val (syncBands, empty) = ApoText.dropEmptyToFit(caps.bands, bands)
        // Empty bands go only while too many remain, last first. For example, 12 bands with 3
        // empty ones on a 10-band DAC lose the last 2 empty ones.
        if (empty > 0) {
            notes.add(UiText.Plural(R.plurals.import_empty_filters_skipped, empty, listOf(empty)))
            bands = syncBands
        }

        // Band Limit
        if (bands.size > caps.bands) {
            val over = bands.size - caps.bands
            notes.add(UiText.Plural(R.plurals.import_bands_over_dropped, over, listOf(over, caps.bands)))
            // Bands that still exceed the limit are cut from the end, even if they have an effect.
            bands = bands.take(caps.bands)
        }

        // Scalars Sanitizing
        var clamps = 0
        val fitBands: List<Band> = bands.mapTo(ArrayList<Band>(bands.size)) { band ->
            val freq = Math.round(band.freqHz.coerceIn(caps.freqMinHz, caps.freqMaxHz)).toDouble()
            // A high shelf takes the preamp step, which is 1.0 here because preamp rules exist,
            // unless the protocol is MICRO with no writable Echo-A. Every other band takes 0.1.
            val scale: Double = if (band.type === FilterType.HIGH_SHELF) {
                (if (target.walkplay !== DeviceProtocol.MICRO || target.writableEcho != null) target.preampStep else null) ?: 0.1
            } else 0.1

            val gain = Preamp.floorTo(band.gainDb.coerceIn(caps.gainMinDb, caps.gainMaxDb), scale)
            val qRange = caps.qRange(band.type)
            val q = band.q.coerceIn(qRange.start, qRange.endInclusive)

            // A band counts once however many of its values changed, including rounding 100.4 Hz
            // to 100.
            if (freq != band.freqHz || gain != band.gainDb || q != band.q) {
                clamps++
            }
            band.copy(freqHz = freq, gainDb = gain, q = q)
        }

        if (clamps > 0) {
            notes.add(UiText.Plural(R.plurals.import_bands_clamped, clamps, listOf(clamps)))
        }

        // Preamp Fitting
        val cPreamp = preampDb?.let { p ->
            if (p.isFinite()) {
                val floored = Preamp.floorTo(p, target.preampStep)
                // The stepped preamp is used only if it fits exactly when the raw value fits, so
                // stepping never flips whether the preamp is accepted.
                if (target.preampFits(fitBands, floored) == target.preampFits(fitBands, p)) floored else p
            } else if (p.isNaN()) {
                // NaN becomes 0 dB. Positive and negative infinity become the target's maximum and
                // minimum.
                0.0
            } else if (p > 0.0) {
                target.preampMax
            } else {
                target.preampMin
            }
        }
        // A preamp that still does not fit is kept and only noted.
        if (cPreamp != null && !target.preampFits(fitBands, cPreamp)) {
            // Whole values show without a decimal, so -6.0 shows as "-6". The bound keeps toLong
            // exact.
            val shown = if (cPreamp == Math.rint(cPreamp) && Math.abs(cPreamp) < 1E15) {
                cPreamp.toLong().toString()
            } else {
                cPreamp.toString()
            }
            notes.add(UiText.Res(R.string.import_preamp_kept, listOf(shown)))
        }

        val out = ImportedEq(fitBands, cPreamp)
        Pair(out, if (notes.isEmpty()) null else UiText.Joined(notes))
    } else {
        val caps = target.caps
        // Empty bands are clamped, or dropped when their type is unsupported
        var dropped = 0
        // Bands with an effect pass unchanged even if out of range. Empty ones are dropped if
        // their type is unsupported; otherwise their frequency and Q are clamped.
        val kept = bands.mapNotNull { b ->
            val empty = ApoText.doesNothing(b)
            when {
                !empty -> b
                b.type !in caps.types -> {
                    dropped++
                    null
                }
                else -> {
                    val f = b.freqHz.coerceIn(caps.freqMinHz, caps.freqMaxHz)
                    val q = b.q.coerceIn(target.caps.qRange(b.type))
                    b.copy(freqHz = f, q = q)
                }
            }
        }
        val (syncBands, empty) = ApoText.dropEmptyToFit(caps.bands, kept)
        val scrubEmpty = empty + dropped

        // The second note lists the issues of the kept bands with the original preamp. These block
        // sending, but the bands are left for the user.
        val gates = listOfNotNull(
            scrubEmpty.takeIf { it != 0 }?.let { UiText.Plural(R.plurals.import_empty_filters_skipped, it, listOf(it)) },
            target.issues(Profile("import", "import", bands = syncBands, preampDb = eq.preampDb)).takeIf { it.isNotEmpty() }?.let { UiText.Res(R.string.import_preserved_send_blocked, listOf(coreTexts(it))) }
        )
        // Input that needed no change is returned as the same object.
        val f = if (syncBands != bands) ImportedEq(syncBands, preampDb, notes) else eq
        Pair(f, if (gates.isEmpty()) null else UiText.Joined(gates))
    }
    val (fEq, note) = pair
    // Incoming notes are wrapped as core texts ahead of this fit's note. The result is null when
    // neither exists.
    val da = ArrayList<UiText>(notes.size).apply { for (c in notes) add(UiText.Core(c)) }
    val fNotes = listOfNotNull(note)
    return Pair(fEq, (da + fNotes).takeIf { it.isNotEmpty() }?.let { UiText.Joined(it) })
}
