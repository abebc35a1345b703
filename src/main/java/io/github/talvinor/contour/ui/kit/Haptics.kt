package io.github.talvinor.contour.ui.kit

import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.HapticFeedbackConstants
import android.view.View

/** Haptic feedback through [view]; without a view nothing is felt. */
open class Haptics(private val view: View?) {
    /** When the last feedback was given, in uptime milliseconds. */
    var last = 0L

    /** Whether the device plays haptic primitives. */
    val primitives: Boolean
        get() = Build.VERSION.SDK_INT >= 30 && view?.context?.getSystemService(Vibrator::class.java)
            ?.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_TICK) == true

    fun feedback(constant: Int) {
        last = SystemClock.uptimeMillis()
        view?.performHapticFeedback(constant)
    }

    /** A page or list settled. */
    fun tick() = feedback(HapticFeedbackConstants.CLOCK_TICK)

    fun tap() = feedback(HapticFeedbackConstants.VIRTUAL_KEY)

    /** An action that was refused. */
    fun reject() = feedback(HapticFeedbackConstants.REJECT)

    /** A segmented control moved to another segment. */
    fun segment() = feedback(HapticFeedbackConstants.SEGMENT_TICK)

    /** One step of a value that moves in steps. */
    fun step() = feedback(HapticFeedbackConstants.CLOCK_TICK)

    /** A slider reached one of its detents. */
    fun detent() = feedback(HapticFeedbackConstants.SEGMENT_FREQUENT_TICK)

    /** Something was swapped for another. */
    fun swap() = feedback(HapticFeedbackConstants.CONFIRM)

    /** A value crossed [count] whole marks at once. */
    fun crossing(count: Int) {
        if (count != 0) step()
    }

    /** A value snapped from [old] to [new]. */
    fun snap(old: Double, new: Double) {
        if (old != new) detent()
    }

    /** A haptic primitive at [scale], where the device plays them; a tick elsewhere. */
    fun primitive(scale: Float, primitive: Int) {
        val vibrator = view?.context?.getSystemService(Vibrator::class.java)
        if (primitives && vibrator != null) {
            last = SystemClock.uptimeMillis()
            vibrator.vibrate(VibrationEffect.startComposition().addPrimitive(primitive, scale).compose())
        } else {
            tick()
        }
    }
}
