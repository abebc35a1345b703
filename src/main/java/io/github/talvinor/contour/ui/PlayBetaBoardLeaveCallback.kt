/*
 * Runs the leave transition when invoked. The mood always snaps to FLAT, and the scope, bloom
 * phase state, mood state and onLeave callback are passed through to leave. The default byte
 * chooses only the travel time.
 */
package io.github.talvinor.contour.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class PlayBetaBoardLeaveCallback(
	val onLeave: () -> Unit,
	val scope: CoroutineScope,
	val bloomPhase: MutableState<Int>,
	val mood: MutableState<Mood>,
	val default: Byte
) : Function0<Unit> {
	override fun invoke() {
		// Only a default of 0 travels in 650 ms. Any other value, such as 1 or 7, travels in 850
		// ms.
		when (default) {
			0.toByte() -> run {
				val snap: Mood
				snap = Mood.FLAT
				leave(
					scope = scope,
					bloomPhase = bloomPhase,
					mood = mood,
					snap = snap,
					travelMillis = 650,
					onLeave = onLeave
				)
			}
			1.toByte() -> {
				val snap: Mood
				snap = Mood.FLAT
				leave(
					scope = scope,
					bloomPhase = bloomPhase,
					mood = mood,
					snap = snap,
					travelMillis = 850,
					onLeave = onLeave
				)
			}
			else -> {
				val snap: Mood
				snap = Mood.FLAT
				leave(
					scope = scope,
					bloomPhase = bloomPhase,
					mood = mood,
					snap = snap,
					travelMillis = 850,
					onLeave = onLeave
				)
			}
		}
	}
}
