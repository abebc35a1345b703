package io.github.talvinor.contour.core.devices

/** One band of a device's factory-flat EQ. */
data class FlatBand(val q: Double, val freqHz: Int)
