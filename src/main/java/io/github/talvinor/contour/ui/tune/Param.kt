package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.ui.kit.Scale

/** The value of a band, or the preamp, that a control edits, with the range it moves in. */
enum class Param(@JvmField val scale: Scale) {
    FREQ(Scale(20.0, 20000.0, 1.0)),
    GAIN(Scale(-12.0, 12.0, 0.1)),
    Q(Scale(0.1, 10.0, 0.01)),
    PREAMP(Scale(-30.0, 0.0, 0.1)),
}
