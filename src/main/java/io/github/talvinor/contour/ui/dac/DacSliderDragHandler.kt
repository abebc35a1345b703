package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNodeImpl

import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.LiftGuard

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * Drag handler: accumulates the drag as a fractional value, clamps it to [min]..[max] with a reject
 * haptic on the first overshoot, reports each new rounded value and plays detent or step haptics.
 */
internal class DacSliderDragHandler(
    private val active: MutableState<Boolean>,
    private val valueRef: Ref.DoubleRef,
    private val max: Int,
    private val min: Int,
    private val node: SuspendingPointerInputModifierNodeImpl,
    private val outOfBounds: Ref.BooleanRef,
    private val haptics: Haptics,
    private val current: MutableState<Int?>,
    private val onValueChange: MutableState<(Int) -> Unit>,
    private val guard: LiftGuard,
    private val lastStep: Ref.IntRef,
    private val centered: Boolean,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        dragAmount: Float,
    ) {
        // The change is consumed even while inactive, so the drag never reaches other handlers.
        change.consume()
        if (active.value) {
            // The full slider width spans the whole range.
            val slideWidth =
                maxOf(1, node.size.width).toDouble()
            // For example, a 200 px slider with range 0..100 moves 10 units for a 20 px drag.
            valueRef.element += dragAmount.toDouble() * (max - min) / slideWidth
            // The reject plays once per excursion past an end. Coming back inside re-arms it.
            if (valueRef.element < min || valueRef.element > max) {
                if (!outOfBounds.element) haptics.reject()
                outOfBounds.element = true
            } else {
                outOfBounds.element = false
            }
            // Clamp the accumulator so it never runs past the ends.
            valueRef.element = valueRef.element.coerceIn(min.toDouble(), max.toDouble())
            val rounded = valueRef.element.roundToInt()
            // Only changes of the rounded value are reported.
            if (rounded != current.value) onValueChange.value(rounded)
            guard.move(change.uptimeMillis, change.position, rounded)
            // While the guard is settling, lastStep stays unchanged, so a pending haptic can still
            // play once settling ends.
            if (rounded != lastStep.element && !guard.settling(change.uptimeMillis)) {
                // In centred mode, zero gets the detent and not the step that 0 % 10 would
                // otherwise give.
                if (centered && rounded == 0) {
                    haptics.detent()
                } else if (rounded % 10 == 0) {
                    haptics.step()
                }
                lastStep.element = rounded
            }
        }
    }
}
