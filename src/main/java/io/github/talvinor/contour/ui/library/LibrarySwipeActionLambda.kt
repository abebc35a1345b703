/*
 * Runs a row's action after closing the swipe: it reports Side.NONE through the current side
 * callback, resets the float offset to zero, then runs the action. Both classId branches do the
 * same.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

class LibrarySwipeActionLambda(val state: MutableState<(Side) -> Unit>,
    val state1: MutableFloatState, val classId: Byte):  Function1<RowAction, Unit> {
    override fun invoke(p1: RowAction) {
        when (classId.toInt()) {
            0 -> {
                state.value.invoke(Side.NONE)
                state1.floatValue = 0.0f
                // The action runs last, so it sees the row already closed and at offset zero.
                p1.run.invoke()
            }
            else -> {
                state.value.invoke(Side.NONE)
                state1.floatValue = 0.0f
                p1.run.invoke()
            }
        }
    }
}
