/*
 * Turns horizontal drags on a band control into value updates when enabled. Each drag start
 * rebuilds a BandDrag from the current value. Each move asks it for a target, and a non-null
 * target goes to haptics and then into value. change mirrors the latest target during the drag and
 * is set to -1.0 when a move yields no target or the drag ends.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.LiftGuard
import io.github.talvinor.contour.ui.kit.detectHorizontalDragWithEnds

import kotlin.jvm.internal.Ref

internal class BandDragHandler(
    private val enabled: Boolean,
    private val param: Param,
    private val value: MutableState<Double>,
    private val change: MutableState<Double>,
    private val haptics: Haptics,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When disabled, no drag detection is installed at all, so drags on the control are
        // ignored.
        if (!enabled) return
        val guard = LiftGuard(density, param.name)
        val changedDuringDrag = Ref.BooleanRef()
        val startingValue = Ref.DoubleRef()
        // Only a placeholder until the first drag starts, since onDragStart replaces it with one
        // built from the value at that moment.
        var drag = BandDrag(param, value.value)
        detectHorizontalDragWithEnds(
            onDragStart = { guard.begin(); drag = BandDrag(param, value.value); changedDuringDrag.element = false; startingValue.element = value.value },
            onDragEnd = { guard.end(); change.value = -1.0 },
            onHorizontalDrag = { pointer, delta ->
                val target = drag.move(pointer, delta)
                if (target != null) {
                    if (!changedDuringDrag.element && param.scale.quantize(target) != startingValue.element) changedDuringDrag.element = true
                    // This runs before the write, so haptics sees the previous value next to the
                    // new target.
                    haptics.snap(value.value, target)
                    value.value = target
                }
                change.value = target ?: -1.0
            },
        )
    }
}
