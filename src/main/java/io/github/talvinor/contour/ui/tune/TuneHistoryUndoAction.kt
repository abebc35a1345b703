package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.EqState

/** Undoes the last EQ change of the current profile; the redo list keeps at most 100 entries. */
class TuneHistoryUndoAction(
    private val model: AppModel,
) : (Boolean) -> Unit {
    override fun invoke(flag: Boolean) {
        val h = model.history
        // Does nothing without a current profile, a history entry for it, or a pending undo entry.
        model.current?.let { profile ->
            val current = h[profile.id] ?: return
            current.undo.lastOrNull()?.let { state ->
                h[profile.id] = current.copy(
                    undo = current.undo.dropLast(1),
                    redo = (current.redo + EqState(profile.bands, profile.preampDb)).takeLast(100),
                )
                // The live state is pushed onto redo, keeping the newest 100, before the undone
                // state is applied.
                model.applyEq(profile.id, state)
            }
        }
    }
  }
