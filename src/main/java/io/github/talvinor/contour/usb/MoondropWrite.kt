package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.native_.MoondropCodec

/** A planned Moondrop write: the band writes ([matcher]) and the pre-gain in dB ([input]). */
class MoondropWrite(val matcher: ArrayList<MoondropCodec.BandWrite>, val input: Double?)
