/*
 * Renders one library row per lazy-list index: it reads the profile at that index, works out its
 * display state from the model and the shared UI state, and hands both to SwipeRow along with
 * callbacks. openId and openSide are shared by every row. A row shows an open side only while
 * openId holds its own id, and opening a side writes this row's id there, so that pulls the open
 * side away from any other row. The rowCoords map is passed unchanged to every row.
 */
package io.github.talvinor.contour.ui.library

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material.icons.outlined.Save
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.LibraryActions

// Item content for the library list: one swipeable row per profile.
internal class LibraryItemContent(
    private val items: List<Profile>,
    private val model: AppModel,
    private val onDac: Set<String>,
    private val actions: LibraryActions,
    private val hintId: String?,
    private val sender: Sender,
    private val rowCoords: HashMap<String, Rect>,
    private val prefs: SharedPreferences,
    private val openId: MutableState<String?>,
    private val openSide: MutableState<Side>,
    private val nudge: MutableIntState,
    private val swiped: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val p = items[index]
        val isCurrent = p.id == model.currentId
        val sending = p.id in onDac
        // Looked up by profile id, so this is null for a profile with no entry, and heroBands
        // below then falls back to the profile's own bands.
        val history = model.history[p.id]
        // Prefer the bands last sent to the device, if any.
        val heroBands = history?.sent?.bands ?: p.bands
        val canRevertToSent = model.canRevertToSent(p)
        val sideOpen = openId.value == p.id
        // Example: if openId holds another row's id, this row gets Side.NONE whatever openSide
        // says.
        val side = if (sideOpen) openSide.value else Side.NONE
        // Each action is built from the same actions and profile but a distinct integer, and this
        // list is passed to SwipeRow as rowActions.
        val swipeActions =
            listOf(
                RowAction(
                    R.string.library_action_archive,
                    "archive",
                    Icons.Outlined.Archive,
                    R.string.library_action_archive_description,
                    LibraryScreenAction(actions, p, 0),
                ),
                RowAction(
                    R.string.library_action_delete,
                    "delete",
                    Icons.Outlined.Delete,
                    R.string.library_action_delete_description,
                    LibraryScreenAction(actions, p, 1),
                ),
            )
        // This second set goes to SwipeRow as leftActions, kept separate from the rowActions
        // above.
        val onDevice =
            listOf(
                RowAction(
                    R.string.library_action_save,
                    "overwrite_sent",
                    Icons.Outlined.Save,
                    R.string.library_action_save_description,
                    LibraryScreenAction(actions, p, 2),
                ),
                RowAction(
                    R.string.library_action_restore,
                    "restore_sent",
                    Icons.Outlined.Restore,
                    R.string.library_action_restore_description,
                    LibraryScreenAction(actions, p, 3),
                ),
            )
        // Only the row whose id equals hintId sees the live nudge counter, so only that row moves
        // when it changes; every other row gets 0.
        val hintNudge = if (p.id == hintId) nudge.intValue else 0
        // onEdit and onRename both call actions.edit with this profile's id, so the two gestures
        // lead to the same place.
        SwipeRow(
            profile = p,
            isCurrent = isCurrent,
            sending = sending,
            side = side,
            onSetSide = {
                openId.value = p.id
                openSide.value = it
            },
            onSend = { sender.sendProfile(model, p) },
            onEdit = { actions.edit(p.id) },
            onCarousel = LibraryLeaveAction(sender, model, p, 0),
            rowActions = swipeActions,
            coords = rowCoords,
            leftActions = onDevice,
            onRename = { actions.edit(p.id) },
            hintNudge = hintNudge,
            // Re-arms the reversal hint and clears the swiped flag.
            onResetSurface = {
                Dismissals.rearm(prefs, RowId.REVERT_HINT)
                swiped.value = false
            },
            heroBands = heroBands,
            canRevertToSent = canRevertToSent,
        )
    }
}
