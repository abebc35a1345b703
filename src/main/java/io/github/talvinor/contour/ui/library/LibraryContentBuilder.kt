/*
 * Fills a lazy list with the library screen in a fixed order: a header, one row per sender, an
 * empty slot, an optional archive section and a licences entry. All rows share the bounds map and
 * the open-key, side, int and boolean states. This lets them agree on which row is open and where
 * it sits on screen.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.LibraryActions
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.usb.DeviceController

import android.content.SharedPreferences

internal class LibraryContentBuilder(val list: List<SenderInfo>,
    val archivedList: List<SenderInfo>, val archiveOpen: Boolean, val palette: Palette,
    val controller: DeviceController, val actions: LibraryActions, val model: AppModel,
    val set: Set<String>, val selectedId: String?, val sender: Sender,
    val map: HashMap<String, Rect>, val preferences: SharedPreferences,
    val state: MutableState<String?>, val state1: MutableState<Side>,
    val state2: MutableIntState, val state3: MutableState<Boolean>,
    val function: (Boolean) -> Unit):  Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope): Unit = p1.run {
        item(key = "header") {
            LibraryHeader(palette = palette, controller = controller, actions = actions)
        }
        // Rows are keyed by sender id so each row keeps its state when senders move. Both sender
        // lists share this key space with the fixed item keys, and a duplicate key makes the lazy
        // list throw.
        items(list, key = { it.id }) { senderInfo ->
            LibraryItems(senderInfo, model, set, actions, selectedId, sender, map, preferences, state, state1,
                state2, state3)
        }
        item(key = "empty-slot") {
            LibraryEmptySlot(actions = actions, bounds = map, openKey = state, side = state1)
        }
        // With no archived senders, neither the archive header nor any archived rows appear,
        // whatever archiveOpen holds.
        if (archivedList.isNotEmpty()) {
            item(key = "archive-header") {
                ArchiveHeader(onToggle = function, expanded = archiveOpen, palette = palette, archived = archivedList)
            }
            // Archived senders are only listed while the archive section is open
            if (archiveOpen) {
                // Archived rows call the shorter LibraryItems form, which takes no selectedId and
                // no int state.
                items(archivedList, key = { it.id }) { senderInfo ->
                    LibraryItems(senderInfo, model, set, actions, sender, map, preferences, state, state1, state3)
                }
            }
        }
        // LibraryHeader is reused with licences set to true for the trailing entry.
        item(key = "licences") {
            LibraryHeader(actions = actions, openKey = state, palette = palette, licences = true)
        }
    }
}
