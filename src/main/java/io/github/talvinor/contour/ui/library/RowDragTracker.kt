package io.github.talvinor.contour.ui.library

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.isOutOfBounds
import kotlin.jvm.internal.Ref

internal class PointerHolder(var change: PointerInputChange?)

// Follows the pressed pointer until the gesture ends: every pointer up, a
// change consumed or out of bounds, or an event of classification 2 (which
// also sets [touched]). [tracked] gets the latest change of the followed
// pointer; when that pointer lifts, another pressed one takes its place.
internal suspend fun AwaitPointerEventScope.trackRowDrag(
    touched: Ref.BooleanRef,
    tracked: PointerHolder,
    prev: PointerHolder,
) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        var shouldStop = event.changes.all { it.changedToUpIgnoreConsumed() } ||
            event.changes.any {
                it.isConsumed || it.isOutOfBounds(size, extendedTouchPadding)
            }
        if (event.classification == 2) {
            touched.element = true
            shouldStop = true
        }
        // This is the same event at the Final pass, checked to see whether another handler
        // consumed it during Main.
        val consumeCheck = awaitPointerEvent(PointerEventPass.Final)
        if (consumeCheck.changes.any { it.isConsumed }) {
            shouldStop = true
        }
        // prev.change must be set before the call; it names the pointer being followed.
        if (event.changes.any { it.id == prev.change!!.id && !it.pressed }) {
            // If no pointer is still pressed, leave at once; tracked keeps its last value.
            val nextChange = event.changes.firstOrNull { it.pressed } ?: break
            prev.change = nextChange
            tracked.change = nextChange
        } else {
            // This is null if the followed pointer is missing from this event.
            tracked.change = event.changes.firstOrNull { it.id == prev.change!!.id }
        }
        if (shouldStop) break
    }
}
