/*
 * One invoke with two behaviours, picked by the variant byte that each constructor sets. Variant 0
 * runs a HAPPY leave transition. Variant 1 copies new saveable settings into a SaveableHolder and
 * re-registers it when the registry or key moved. Each constructor fills only its own lateinit
 * fields, so reading the other variant's fields would throw.
 */
package io.github.talvinor.contour.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableHolder
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.Saver
import kotlinx.coroutines.CoroutineScope

private class PlayBetaBoardDeferred : Function0<Unit> {
	val variant: Byte
	lateinit var service: () -> Unit
	lateinit var context: Context
	lateinit var branch: String
	lateinit var scope: CoroutineScope
	lateinit var done: MutableState<Int>
	lateinit var mood: MutableState<Mood>
	lateinit var holder: SaveableHolder<Any?>
	lateinit var saver: Saver<Any?, Any>
	var registry: SaveableStateRegistry? = null
	lateinit var key: String
	var value: Any? = null
	lateinit var inputs: Array<Any?>

	constructor(
		service: () -> Unit,
		context: Context,
		branch: String,
		scope: CoroutineScope,
		done: MutableState<Int>,
		mood: MutableState<Mood>
	) : super() {
		this.variant = 0
		this.service = service
		this.context = context
		this.branch = branch
		this.scope = scope
		this.done = done
		this.mood = mood
	}

	constructor(
		holder: SaveableHolder<Any?>,
		saver: Saver<Any?, Any>,
		registry: SaveableStateRegistry?,
		key: String,
		value: Any?,
		inputs: Array<Any?>
	) : super() {
		this.variant = 1
		this.holder = holder
		this.saver = saver
		this.registry = registry
		this.key = key
		this.value = value
		this.inputs = inputs
	}

	override fun invoke() {
		when (variant) {
			0.toByte() -> {
				val snap: Mood
				snap = Mood.HAPPY
				// Travels for 450 ms on the done state, and wraps service in a lambda that leave
				// receives as its onLeave callback.
				leave(
					scope = scope,
					bloomPhase = done,
					mood = mood,
					snap = snap,
					travelMillis = 450,
					onLeave = { service() }
				)
			}
			else -> {
				// The identity check (!==) means only a different registry object, not merely an
				// equal one, counts as a change.
				var registryChanged = false
				if (holder.registry !== registry) {
					holder.registry = registry
					registryChanged = true
				}
				// The value is true when the key is new and otherwise mirrors registryChanged. For
				// example, the same key with a new registry gives true, while the same key and
				// registry give false.
				var changed = true
				if (holder.key != key) {
					holder.key = key
				} else {
					changed = registryChanged
				}
				holder.saver = saver
				holder.value = value
				holder.inputs = inputs
				// A changed registry or key needs a fresh registration.
				val entry = holder.entry
				// When the holder has no entry yet, nothing is unregistered or registered here,
				// even if the key changed.
				if (entry != null && changed) {
					entry.unregister()
					holder.entry = null
					holder.register()
				}
			}
		}
	}
}
