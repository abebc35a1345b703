/*
 * Runs one menu action for a library row when invoked as a plain function, chosen by the byte
 * classId. Several codes share an action: 0 and 5 archive, 1 and 8 delete, 2 and 6 overwrite the
 * sent state, 4 and 9 call sender.leaveAb, and 7 or any unlisted code unarchives. Code 3 restores
 * the last sent EQ state and reports the result through sentChange.
 */
package io.github.talvinor.contour.ui.library

import io.github.talvinor.contour.ui.sheets.Sheet
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.EqState
import io.github.talvinor.contour.model.ProfileHistory
import io.github.talvinor.contour.ui.LibraryActions
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.sentChange

// Menu actions for a library row, picked by [classId].
internal class LibraryScreenAction(
    private val actions: LibraryActions,
    private val profile: Profile,
    private val classId: Byte,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0.toByte() -> actions.archive(profile)
            1.toByte() -> actions.delete(profile)
            2.toByte() -> actions.overwriteSent(profile)
            3.toByte() -> {
                // restore the last sent state, if there is one and it differs
                val model = actions.model
                val id = profile.id
                val current = model.byId(id)
                // The change stays AlreadyThere when the profile is not found, or when its current
                // state equals the sent one.
                var change: AppModel.SentChange = AppModel.SentChange.AlreadyThere
                if (current != null) {
                    val history: ProfileHistory? = model.history[id]
                    val sent = history?.sent
                    if (sent != null) {
                        val state = EqState(current.bands, current.preampDb)
                        // The current bands and preamp are compared with the sent EqState using
                        // equals; nothing is applied when they match.
                        if (sent != state) {
                            // The current state is recorded before the sent one is applied, so the
                            // history keeps what is being replaced.
                            model.record(id, state)
                            model.applyEq(id, sent)
                            // This undo mirrors the restore: it records the sent state and then
                            // reapplies the earlier one.
                            change = AppModel.SentChange.Changed {
                                model.record(id, sent)
                                model.applyEq(id, state)
                            }
                        }
                    } else {
                        // If the profile has no history entry or no sent value, the result is
                        // NoCheckpoint.
                        change = AppModel.SentChange.NoCheckpoint
                    }
                }
                sentChange(
                    actions.snackbar,
                    actions.scope,
                    actions.context,
                    change,
                    UiText.Res(R.string.library_restored_to_saved, emptyList()),
                )
            }
            4.toByte() -> {
                val id = profile.id
                val sheet = actions.sheet
                // The callback clears the sheet only while it still shows this profile's edit
                // sheet, so a different sheet is left open.
                actions.sender.leaveAb { if (sheet.value == Sheet.Edit(id)) sheet.value = null }
            }
            5.toByte() -> actions.archive(profile)
            6.toByte() -> actions.overwriteSent(profile)
            7.toByte() -> actions.model.update(profile.id) { it.copy(archived = false) }
            8.toByte() -> actions.delete(profile)
            9.toByte() -> {
                val id = profile.id
                val sheet = actions.sheet
                actions.sender.leaveAb { if (sheet.value == Sheet.Edit(id)) sheet.value = null }
            }
            else -> actions.model.update(profile.id) { it.copy(archived = false) }
        }
    }
}
