package io.github.talvinor.contour.ui.tune

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDown
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.EqState

/**
 * Tracks one touch gesture over a zone so that the undo entries recorded during it can be
 * reconciled once every finger has lifted.
 */
internal class GestureTracker(private val model: AppModel) {

    /** Opens the gesture on a pointer down. Runs on the Initial pass, so it sees the down
     *  before the child handlers do. */
    suspend fun AwaitPointerEventScope.trackInitialPass() {
        while (true) {
            val events = awaitPointerEvent(PointerEventPass.Initial)
            events.changes.takeIf { it.isNotEmpty() }?.let { changes ->
                if (changes.any { it.changedToDown() } && !model.gestureOpen) {
                    model.gestureOpen = true
                    model.gestureRecorded.clear()
                }
            }
        }
    }

    /** Closes the gesture once no pointer is pressed, dropping each touched profile's newest
     *  undo entry when it equals the profile's current state. */
    suspend fun AwaitPointerEventScope.trackFinalPass() {
        while (true) {
            // The Final pass runs after the children's handlers, so undo entries they recorded for
            // this event are already present.
            val changes = awaitPointerEvent(PointerEventPass.Final).changes
            fun AppModel.discardSharedUndo() {
                val pending = model.history
                val recorded = model.gestureRecorded
                if (gestureOpen) {
                    gestureOpen = false
                    // At most one undo entry is dropped per profile per gesture.
                    recorded.forEach { id ->
                        val entry = pending[id] ?: return@forEach
                        val undo = entry.undo
                        val head = undo.lastOrNull() ?: return@forEach
                        val prof = byId(id) ?: return@forEach
                        // An entry equal to the current state would be an empty undo step.
                        val current = EqState(prof.bands, prof.preampDb)
                        // The comparison uses the profile's bands and preamp only.
                        if (head == current) pending[id] = entry.copy(undo = undo.dropLast(1))
                    }
                    recorded.clear()
                }
            }
            // This fires on every event with nothing pressed, but the gestureOpen check makes the
            // cleanup run once per gesture.
            if (changes.none { it.pressed }) {
                model.discardSharedUndo()
            }
        }
    }
}
