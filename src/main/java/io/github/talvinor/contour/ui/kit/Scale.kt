package io.github.talvinor.contour.ui.kit

import kotlin.math.roundToLong

/** The range a control moves a value in, the [step] it lands on, and the top of its fine range. */
class Scale(val min: Double, val max: Double, private val step: Double = 0.0, val fineMax: Number? = null) {
    /** [value] in the range, on the step. */
    fun quantize(value: Double): Double {
        val inRange = value.coerceIn(min, max)
        return if (step <= 0.0) inRange else ((inRange / step).roundToLong() * step).coerceIn(min, max)
    }
}
