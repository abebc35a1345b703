package io.github.talvinor.contour.ui.library

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import java.util.HashMap

internal fun libraryPointerHandler(
    openIdState: MutableState<String?>,
    rowCoords: HashMap<String, Rect>,
    rootOrigin: MutableState<Offset>,
    openId: MutableState<String?>,
): PointerInputEventHandler = PointerInputEventHandler {
    awaitEachGesture {
        // Initial pass so the down is seen before the rows get it. If it's
        // inside the open row the gesture is left alone; if outside, the menu
        // closes and the down and the rest of the gesture are consumed.
        val change = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // With no menu open the gesture is left unconsumed and passes through to the rows.
        val open = openIdState.value ?: return@awaitEachGesture
        val rect = rowCoords[open]
        val rootPos = rootOrigin.value
        // The down position is local; adding rootPos puts it in the coordinates of rowCoords. A
        // row with no stored rect counts as outside.
        if (rect == null || !rect.contains(change.position + rootPos)) {
            openId.value = null
            change.consume()
            // consume the rest of the gesture within the Initial pass until
            // no pointer is pressed
            do {
                // The loop ends once an event has no changes or no pointer is still pressed.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                event.changes.forEach { it.consume() }
            } while (event.changes.isNotEmpty() && event.changes.any { it.pressed })
        }
    }
}
