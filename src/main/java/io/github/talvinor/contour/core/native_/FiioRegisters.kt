package io.github.talvinor.contour.core.native_

/** One FiiO band as the DAC holds it: frequency in Hz, gain in tenths of a dB, Q in hundredths and the type code. */
data class FiioRegisters(
    @JvmField val index: Int,
    val frequencyHz: Int,
    val gainTenths: Int,
    val qHundredths: Int,
    val typeCode: Int,
)
