/*
 * Sets up the slider's drag input. Each time the pointer-input block runs, it makes a fresh
 * LiftGuard and three Ref holders for the fractional value, the rounded value and the
 * out-of-bounds flag. It shares these between the press handler and the drag handler, then passes
 * both handlers and a lift lambda to detectHorizontalDragWithEnds.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNodeImpl

import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.LiftGuard
import io.github.talvinor.contour.ui.kit.detectHorizontalDragWithEnds

import kotlin.jvm.internal.Ref

/** The slider's horizontal drag gesture with press, lift and drag handlers sharing one [LiftGuard]. */
class DacSliderDragGesture(
    private val setting: DacSetting,
    private val value: MutableState<Int?>,
    private val start: Int,
    private val applies: MutableState<Boolean>,
    private val blocked: MutableState<() -> Unit>,
    private val move: MutableState<(Int) -> Unit>,
    private val commit: MutableState<(Int) -> Unit>,
    private val max: Int,
    private val min: Int,
    private val haptics: Haptics,
    private val centered: Boolean,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The cast assumes the scope is a SuspendingPointerInputModifierNodeImpl. Its density
        // feeds the guard, and the drag handler reads its width.
        val serialNode = this as SuspendingPointerInputModifierNodeImpl
        val guard = LiftGuard(serialNode.density, setting.label)
        val valueRef = Ref.DoubleRef()
        val roundedRef = Ref.IntRef()
        val outOfBounds = Ref.BooleanRef()

        // applies and blocked reach the press handler as its active flag and its inactive
        // callback.
        val onDown = DacSliderDownHandler(valueRef,value,start,roundedRef,outOfBounds,guard,applies,blocked)

        // On lift the guard ends and, while the slider applies, the value it shows is committed.
        val onUp: (PointerInputChange) -> Unit = {
            guard.end()
            if (applies.value) value.value?.let { commit.value(it) }
        }
        // roundedRef doubles as the drag handler's last-step value, so each press resets the
        // step-haptic baseline to the starting value.
        val onDrag = DacSliderDragHandler(applies,valueRef,max,min,serialNode,outOfBounds,haptics,value,move,guard,roundedRef,centered)

        with(
            serialNode,
        ) {
            detectHorizontalDragWithEnds(
                onDown = onDown,
                onUp = onUp,
                onDrag = onDrag,
            )
        }
    }
}
