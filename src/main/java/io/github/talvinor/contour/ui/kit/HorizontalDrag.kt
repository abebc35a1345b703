package io.github.talvinor.contour.ui.kit

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

/**
 * A horizontal drag that also reports the press and the lift: [onDown] when the finger goes down,
 * [onDragStart] once it has moved past the touch slop, [onHorizontalDrag] (and [onDrag]) with each
 * move after that, then [onDragEnd] and [onUp] when it lifts, or [onCancel] when the gesture is
 * taken by another handler first.
 */
suspend fun PointerInputScope.detectHorizontalDragWithEnds(
    onDown: (PointerInputChange) -> Unit = {},
    onUp: (PointerInputChange) -> Unit = {},
    onDragStart: (Offset) -> Unit = {},
    onDragEnd: () -> Unit = {},
    onCancel: () -> Unit = {},
    onHorizontalDrag: (PointerInputChange, Float) -> Unit = { _, _ -> },
    onDrag: (PointerInputChange, Float) -> Unit = { _, _ -> },
) = awaitEachGesture {
    val down = awaitFirstDown(requireUnconsumed = false)
    onDown(down)
    var dragging = false
    while (true) {
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture onCancel()
        if (change.changedToUpIgnoreConsumed()) {
            if (dragging) onDragEnd()
            return@awaitEachGesture onUp(change)
        }
        // A scroll around the control took the gesture before it became a drag.
        if (change.isConsumed && !dragging) return@awaitEachGesture onCancel()
        if (!dragging && abs(change.position.x - down.position.x) > viewConfiguration.touchSlop) {
            dragging = true
            onDragStart(change.position)
        }
        val dx = change.positionChange().x
        if (dragging && dx != 0f) {
            onHorizontalDrag(change, dx)
            onDrag(change, dx)
            change.consume()
        }
    }
}
