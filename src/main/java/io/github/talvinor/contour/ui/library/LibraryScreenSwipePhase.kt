/*
 * Reads pointer events for one pressed pointer until the gesture is settled, summing its movement
 * in total. The gesture ends with a release, a claimed horizontal drag, or anything that gives the
 * pointer up.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import kotlin.jvm.internal.Ref
import kotlin.math.abs

// Returns 1 when the pointer is released, 2 when a horizontal drag is claimed, 3 otherwise.
suspend fun AwaitPointerEventScope.awaitSwipePhase(total: Ref.ObjectRef<Offset>, slop: Float, wasOpen: Boolean, hasLeft: MutableState<Boolean>, dragSide: Ref.ObjectRef<Side>, down: PointerInputChange): Int {
	var result = 3
	while (true) {
		val event: PointerEvent = awaitPointerEvent(PointerEventPass.Main)
		val change: PointerInputChange = event.changes.firstOrNull { it.id == down.id } ?: break
		if (change.changedToUp()) {
			if (change.isConsumed) break
			result = 1
			break
		} else {
			if (change.isConsumed) break
			total.element = total.element + change.positionChange()
			if (total.element.getDistance() > slop) {
				// A vertical-leaning move ends the loop without consuming, which leaves the
				// pointer to other handlers.
				if (abs(total.element.x) <= abs(total.element.y)) break
				// A closed row without hasLeft claims only leftward drags. For example, with slop
				// 8 and total (-12, 3), the distance is about 12.4 and x dominates and is
				// negative, so dragSide becomes RIGHT and 2 is returned.
				if (!(wasOpen || total.element.x < 0f || hasLeft.value)) break
				if (!wasOpen) {
					dragSide.element = if (total.element.x < 0f) {
						Side.RIGHT
					} else {
						Side.LEFT
					}
				}
				change.consume()
				result = 2
				break
			} else {
				continue
			}
		}
	}
	return result
}
