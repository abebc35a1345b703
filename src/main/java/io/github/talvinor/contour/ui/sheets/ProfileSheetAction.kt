/*
 * Backs the two profile-sheet actions: kind 0 duplicates the profile with this id, and any other
 * kind applies SenderProfileEdit to it. onDone runs after either, even when kind 0 finds no
 * profile.
 */
package io.github.talvinor.contour.ui.sheets

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.EqState
import io.github.talvinor.contour.model.SenderProfileEdit
import java.util.UUID

class ProfileSheetAction(
    val model: AppModel,
    val id: String,
    val onDone: () -> Unit,
    val kind: Byte,
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (kind.toInt()) {
            0 -> {
                // Duplicate the profile with fresh band ids and insert the copy right after it.
                val profile = model.byId(id)
                if (profile != null) {
                    val bands = profile.bands
                    val now = System.currentTimeMillis()
                    // Maps each old band id to a new one, and is used for both the copy's bands
                    // and its sent snapshot so the two stay matched.
                    val newBandIds = bands.associate { it.id to AppModel.bandId() }
                    // Takes the first 13 characters of a random UUID string: eight hex digits, a
                    // dash and four more.
                    val newId = UUID.randomUUID().toString().substring(0, 13)
                    // Keeps at most 16 characters and adds " 2", for at most 18, the same cap
                    // ProfileTextChange puts on names.
                    val newName = profile.name.take(16) + " 2"
                    val copy = profile.copy(
                        id = newId,
                        name = newName,
                        bands = bands.map { band -> band.copy(id = newBandIds.getValue(band.id)) },
                        createdMs = now,
                        updatedMs = now,
                    )
                    val profiles = model.profiles
                    val index = profiles.indexOfFirst { it.id == id }
                    profiles.add(index + 1, copy)
                    // Without a history entry, the sent snapshot falls back to the source
                    // profile's current bands and preamp. Band ids missing from the map get fresh
                    // ids.
                    val sent = model.history[id]?.sent ?: EqState(bands, profile.preampDb)
                    val sentBands = sent.bands.map { band ->
                        band.copy(id = newBandIds[band.id] ?: AppModel.bandId())
                    }
                    model.setSent(copy.id, EqState(sentBands, sent.preampDb))
                    model.dirty[copy.id] = copy
                    model.scheduleState()
                }
                onDone()
            }
            else -> {
                model.update(id, SenderProfileEdit(model))
                // Only the current profile resets its band selection to the first band.
                if (id == model.currentId) {
                    model.selectedBand = 0
                    model.scheduleState()
                }
                onDone()
            }
        }
        return Unit
    }
}
