package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.EqState

/** Redoes the last undone EQ change of the current profile; the undo list keeps at most 100 entries. */
class TuneHistoryRedoAction(
    private val model: AppModel,
) : (Boolean) -> Unit {
    override fun invoke(flag: Boolean) {
        val h = model.history
        // Does nothing without a current profile, a history entry for it, or a pending redo entry.
        model.current?.let { profile ->
            val current = h[profile.id] ?: return
            current.redo.lastOrNull()?.let { state ->
                h[profile.id] = current.copy(
                    undo = (current.undo + EqState(profile.bands, profile.preampDb)).takeLast(100),
                    redo = current.redo.dropLast(1),
                )
                // The live state is pushed onto undo, keeping the newest 100, before the redone
                // state is applied.
                model.applyEq(profile.id, state)
            }
        }
    }
  }
