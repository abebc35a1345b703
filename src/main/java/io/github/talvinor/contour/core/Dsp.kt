/*
 * Computes the combined magnitude response of EQ bands. Each enabled band becomes six biquad
 * coefficients from the cookbook formulas, and its transfer function's magnitude is evaluated in
 * dB at every grid frequency. The per-band dB values are added, which gives the response of the
 * bands in cascade. Coefficients and evaluation both use one fixed rate.
 */
package io.github.talvinor.contour.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Biquad (RBJ cookbook) magnitude responses of EQ bands. */
object Dsp {
    /**
     * coefficients caps band frequencies just under half of this rate, so a 30 kHz band is placed
     * at 23976 Hz.
     */
    const val SAMPLE_RATE_HZ = 48000.0

    /** The frequencies, in Hz, a response is evaluated at. */
    class FreqGrid(val hz: DoubleArray)

    /** The summed response in dB of the enabled [bands] at each frequency of [grid]. */
    @JvmStatic
    fun responseDb(bands: List<Band>, grid: FreqGrid): DoubleArray {
        val out = DoubleArray(grid.hz.size)
        for (band in bands) {
            // Disabled bands add nothing, so an empty or all-disabled list gives 0 dB everywhere.
            if (!band.enabled) continue
            val c = coefficients(band)
            for (i in out.indices) out[i] += magnitudeDb(c, grid.hz[i])
        }
        return out
    }

    /** b0, b1, b2, a0, a1, a2 of the band's biquad. */
    private fun coefficients(band: Band): DoubleArray =
        biquad(band.type, band.freqHz.coerceIn(1.0, SAMPLE_RATE_HZ / 2 * 0.999), band.gainDb, band.q, SAMPLE_RATE_HZ)

    /** b0, b1, b2, a0, a1, a2 of a [type] filter at [rateHz]. */
    internal fun biquad(type: FilterType, freqHz: Double, gainDb: Double, q: Double, rateHz: Double): DoubleArray {
        val w0 = 2 * PI * freqHz / rateHz
        val cw = cos(w0)
        val alpha = sin(w0) / (2 * q)
        // The peak and shelf amplitude is 10^(gain/40), so +6 dB gives about 1.41. The pass types
        // ignore it.
        val a = 10.0.pow(gainDb / 40)
        val sa = 2 * sqrt(a) * alpha
        return when (type) {
            FilterType.PEAK -> doubleArrayOf(1 + alpha * a, -2 * cw, 1 - alpha * a, 1 + alpha / a, -2 * cw, 1 - alpha / a)
            FilterType.LOW_SHELF -> doubleArrayOf(
                a * ((a + 1) - (a - 1) * cw + sa), 2 * a * ((a - 1) - (a + 1) * cw), a * ((a + 1) - (a - 1) * cw - sa),
                (a + 1) + (a - 1) * cw + sa, -2 * ((a - 1) + (a + 1) * cw), (a + 1) + (a - 1) * cw - sa,
            )
            FilterType.HIGH_SHELF -> doubleArrayOf(
                a * ((a + 1) + (a - 1) * cw + sa), -2 * a * ((a - 1) + (a + 1) * cw), a * ((a + 1) + (a - 1) * cw - sa),
                (a + 1) - (a - 1) * cw + sa, 2 * ((a - 1) - (a + 1) * cw), (a + 1) - (a - 1) * cw - sa,
            )
            FilterType.LOW_PASS -> doubleArrayOf((1 - cw) / 2, 1 - cw, (1 - cw) / 2, 1 + alpha, -2 * cw, 1 - alpha)
            FilterType.HIGH_PASS -> doubleArrayOf((1 + cw) / 2, -(1 + cw), (1 + cw) / 2, 1 + alpha, -2 * cw, 1 - alpha)
            FilterType.BAND_PASS -> doubleArrayOf(alpha, 0.0, -alpha, 1 + alpha, -2 * cw, 1 - alpha)
            FilterType.ALL_PASS -> doubleArrayOf(1 - alpha, -2 * cw, 1 + alpha, 1 + alpha, -2 * cw, 1 - alpha)
        }
    }

    private fun magnitudeDb(c: DoubleArray, hz: Double): Double {
        // Evaluates the numerator and the denominator at angle w. The sign of each imaginary part
        // does not matter, because only squared magnitudes are used.
        val w = 2 * PI * hz / SAMPLE_RATE_HZ
        val c1 = cos(w); val s1 = sin(w); val c2 = cos(2 * w); val s2 = sin(2 * w)
        val br = c[0] + c[1] * c1 + c[2] * c2; val bi = c[1] * s1 + c[2] * s2
        val ar = c[3] + c[4] * c1 + c[5] * c2; val ai = c[4] * s1 + c[5] * s2
        // Ten times log10 of the squared-magnitude ratio. For a peak at its centre frequency, the
        // ratio is A⁴, which gives back the band's gain in dB.
        return 10 * log10((br * br + bi * bi) / (ar * ar + ai * ai))
    }
}
