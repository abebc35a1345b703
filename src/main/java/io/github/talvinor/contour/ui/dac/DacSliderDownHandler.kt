package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

import io.github.talvinor.contour.ui.kit.LiftGuard

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * Press handler: starts the drag from the current value (or [start]), re-baselines the guard and runs
 * [onInactive] when the slider is not active.
 */
class DacSliderDownHandler(
    private val valueRef: Ref.DoubleRef,
    private val current: MutableState<Int?>,
    private val start: Int,
    private val roundedRef: Ref.IntRef,
    private val outOfBounds: Ref.BooleanRef,
    private val guard: LiftGuard,
    private val active: MutableState<Boolean>,
    private val onInactive: MutableState<() -> Unit>,
) : (PointerInputChange) -> Unit {
    override fun invoke(change: PointerInputChange) {
        // With no current value, the drag starts from start.
        valueRef.element = (current.value ?: start).toDouble()
        // roundedRef is also the drag handler's last-step value, so the starting value never plays
        // a step haptic.
        roundedRef.element = valueRef.element.roundToInt()
        // Resetting this lets the first overshoot of each new drag play the reject haptic again.
        outOfBounds.element = false
        guard.start(change.uptimeMillis, change.position, roundedRef.element)
        // This runs on every press while inactive, not just the first.
        val didActivate = !active.value
        if (didActivate) {
            onInactive.value()
        }
    }
}
