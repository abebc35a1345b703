package io.github.talvinor.contour.ui.kit

import android.view.HapticFeedbackConstants
import android.view.View

/** Haptic feedback through [view]; without a view nothing is felt. */
open class Haptics(private val view: View?) {
    /** One step of a value that moves in steps. */
    fun step() {
        view?.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
}
