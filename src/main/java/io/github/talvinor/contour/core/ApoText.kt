package io.github.talvinor.contour.core

import java.math.BigDecimal

/** Equalizer APO text: "Preamp: -6 dB" and "Filter 1: ON PK Fc 100 Hz Gain 3 dB Q 1.41" lines. */
object ApoText {
    private val codes = mapOf(
        FilterType.PEAK to "PK", FilterType.LOW_SHELF to "LSC", FilterType.HIGH_SHELF to "HSC",
        FilterType.LOW_PASS to "LPQ", FilterType.HIGH_PASS to "HPQ", FilterType.BAND_PASS to "BP",
        FilterType.ALL_PASS to "AP",
    )
    private val aliases = mapOf(
        "PK" to FilterType.PEAK, "PEQ" to FilterType.PEAK, "PEAK" to FilterType.PEAK, "PEAKING" to FilterType.PEAK,
        "LS" to FilterType.LOW_SHELF, "LSC" to FilterType.LOW_SHELF, "LOWSHELF" to FilterType.LOW_SHELF,
        "HS" to FilterType.HIGH_SHELF, "HSC" to FilterType.HIGH_SHELF, "HIGHSHELF" to FilterType.HIGH_SHELF,
        "LP" to FilterType.LOW_PASS, "LPQ" to FilterType.LOW_PASS, "LOWPASS" to FilterType.LOW_PASS,
        "HP" to FilterType.HIGH_PASS, "HPQ" to FilterType.HIGH_PASS, "HIGHPASS" to FilterType.HIGH_PASS,
        "BP" to FilterType.BAND_PASS, "BANDPASS" to FilterType.BAND_PASS,
        "AP" to FilterType.ALL_PASS, "ALLPASS" to FilterType.ALL_PASS,
    )
    private val preampLine = Regex("""^\s*Preamp:\s*(-?[\d.]+)\s*dB""", RegexOption.IGNORE_CASE)
    private val filterLine = Regex("""^\s*Filter\s*\d*:\s*(ON|OFF)\s+(\S+)(.*)$""", RegexOption.IGNORE_CASE)

    /** An APO code or a type name ("PK", "LSC", "peaking", "low_shelf"...), or null when unknown. */
    fun typeOf(name: String): FilterType? = aliases[name.uppercase().filter { it.isLetter() }]

    private fun value(rest: String, key: String): Double? =
        Regex("""\b$key\s+(-?[\d.]+)""", RegexOption.IGNORE_CASE).find(rest)?.groupValues?.get(1)?.toDoubleOrNull()

    /** Filters of an unknown type or without a frequency are skipped; a missing Q is 0.707. */
    fun parseImport(text: String): ImportedEq {
        var preamp: Double? = null
        val bands = ArrayList<Band>()
        for (line in text.lines()) {
            preampLine.find(line)?.let { preamp = it.groupValues[1].toDouble() }
            val m = filterLine.find(line) ?: continue
            val type = typeOf(m.groupValues[2]) ?: continue
            val rest = m.groupValues[3]
            val freq = value(rest, "Fc") ?: continue
            val gain = if (Proven.isPass(type)) 0.0 else value(rest, "Gain") ?: 0.0
            bands += Band("b${bands.size + 1}", type, freq, gain, value(rest, "Q") ?: 0.707,
                m.groupValues[1].equals("ON", ignoreCase = true))
        }
        return ImportedEq(bands, preamp)
    }

    private fun num(d: Double) = BigDecimal.valueOf(d).stripTrailingZeros().toPlainString()

    /** The profile as APO text, with its effective preamp. */
    fun formatProfile(profile: Profile): String = buildString {
        append("Preamp: ").append(num(profile.effectivePreampDb())).append(" dB\n")
        profile.bands.forEachIndexed { i, b ->
            append("Filter ${i + 1}: ${if (b.enabled) "ON" else "OFF"} ${codes.getValue(b.type)} Fc ${num(b.freqHz)} Hz")
            if (!Proven.isPass(b.type)) append(" Gain ${num(b.gainDb)} dB")
            append(" Q ${num(b.q)}\n")
        }
    }

    /** A band with no effect on the response: disabled, or a peak or shelf of 0 dB. */
    fun doesNothing(band: Band): Boolean = !band.enabled || (!Proven.isPass(band.type) && band.gainDb == 0.0)

    /** Drops empty bands, last first, until [maxBands] fit; returns the bands and how many went. */
    fun dropEmptyToFit(maxBands: Int, bands: List<Band>): Pair<List<Band>, Int> {
        val out = bands.toMutableList()
        var dropped = 0
        while (out.size > maxBands) {
            val i = out.indexOfLast { doesNothing(it) }
            if (i < 0) break
            out.removeAt(i)
            dropped++
        }
        return Pair(out, dropped)
    }
}
