/*
 * Runs one of three profile actions chosen by kind: 0 restores a deleted profile, 1 finishes its
 * deletion, and any other value clears its archived flag.
 */
package io.github.talvinor.contour.ui

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel

internal class ProfileLambda(
    private val model: AppModel,
    private val profile: Profile,
    private val kind: Byte,
) : () -> Unit {
    override fun invoke() {
        when (kind.toInt()) {
            // Puts a deleted profile back at its former position.
            0 -> {
                val id = profile.id
                // Any pending delete timer is cancelled first, and with no deleted record the
                // restore does nothing.
                model.deleteTimers.remove(id)?.cancel()
                val (ghost, anchor, wasCurrent) = model.deleted.remove(id) ?: return@invoke
                if (model.recentlyDeleted?.id == id) model.recentlyDeleted = null
                model.deletedIds.remove(id)
                // The anchor is capped at the list size, so an index of 5 in a list now holding 3
                // profiles inserts at index 3.
                model.profiles.apply { add(anchor.coerceAtMost(size), ghost) }
                model.dirty[id] = ghost
                if (wasCurrent) {
                    model.currentId = ghost.id
                    model.setSelectedBand(0)
                    model.clampSelection()
                }
                model.scheduleState()
            }
            1 -> model.finishDelete(profile.id)
            else -> model.update(profile.id) { it.copy(archived = false) }
        }
    }
}
