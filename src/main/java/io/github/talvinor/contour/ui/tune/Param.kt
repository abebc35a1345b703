package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.DeviceCapabilities
import io.github.talvinor.contour.ui.kit.Scale
import kotlin.math.floor
import kotlin.math.log2

/** The value of a band, or the preamp, that a control edits, with the range it moves in. */
enum class Param(@JvmField val scale: Scale, val labelRes: Int) {
    FREQ(Scale(20.0, 20000.0, 1.0), R.string.param_freq),
    GAIN(Scale(-12.0, 12.0, 0.1), R.string.param_gain),
    Q(Scale(0.1, 10.0, 0.01), R.string.param_q),
    PREAMP(Scale(-30.0, 0.0, 0.1), R.string.param_preamp);

    /** The range on a DAC of [caps]. */
    fun scaleFor(caps: DeviceCapabilities): Scale = when (this) {
        FREQ -> Scale(caps.freqMinHz, caps.freqMaxHz, 1.0)
        GAIN -> Scale(caps.gainMinDb, caps.gainMaxDb, 0.1)
        Q -> scale
        PREAMP -> scale
    }

    /** This value of [band]; null for the preamp, which no band holds. */
    fun of(band: Band): Double? = when (this) {
        FREQ -> band.freqHz
        GAIN -> band.gainDb
        Q -> band.q
        PREAMP -> null
    }

    /** [band] with this value set to [value]; null for the preamp, which no band holds. */
    fun set(band: Band, value: Double): Band? = when (this) {
        FREQ -> band.copy(freqHz = value)
        GAIN -> band.copy(gainDb = value)
        Q -> band.copy(q = value)
        PREAMP -> null
    }

    fun withValue(band: Band, value: Double): Band = set(band, value) ?: band

    /** How many marks a move from [old] to [new] crosses: octaves of frequency, whole dB, tenths of Q. */
    fun crossing(old: Double, new: Double): Int = when (this) {
        FREQ -> floor(log2(new / 20.0)).toInt() - floor(log2(old / 20.0)).toInt()
        GAIN, PREAMP -> floor(new).toInt() - floor(old).toInt()
        Q -> floor(new * 10).toInt() - floor(old * 10).toInt()
    }
}
