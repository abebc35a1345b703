/*
 * Handles the UI events for one DAC setting row. DacScreenActions is the callback that runs when a
 * value is picked. In staged mode it records the value locally. Otherwise it passes a changed
 * value to send when writing is allowed and the link is connected, and in any other case it
 * reports the translated label through notify. RowSemantics fills a row's accessibility semantics:
 * selection, description, click, an optional long click, and one custom action per row action. Its
 * callbacks are read from MutableState when the event fires, not when the semantics are built.
 */
package io.github.talvinor.contour.ui.dac

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.selected

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.ui.library.RowAction
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link

/**
 * Checks its cases in a fixed order (staged, then writable and connected, then rejected), so
 * staged mode wins even when the device is disconnected.
 */
private class DacScreenActions(
    private val staged: Boolean,
    private val values: SnapshotStateMap<String, Int?>,
    private val setting: DacSetting,
    private val controller: DeviceController,
    private val current: Int?,
    private val notify: (String) -> Unit,
    private val translate: (String) -> String,
    private val pending: SnapshotStateMap<String, Int?>,
    private val stateValue: MutableState<Any?>,
    private val context: Context,
    private val contentDescription: String,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        if (staged) {
            // Stores the value under setting.id whatever current is and whether or not a device is
            // connected, replacing any value staged earlier for the same id.
            values[setting.id] = value
        } else if (setting.writeEnabled && controller.link == Link.CONNECTED) {
            // Sends only a change: with current 3, picking 3 does nothing and picking 4 calls
            // send. A null current is treated as unknown, so any value is sent.
            if (current == null || value != current) {
                send(pending, controller, stateValue, notify, context, contentDescription, setting, value)
            }
        } else if (current == null || value != current) {
            // Writing is not possible right now: tell the user which setting was rejected
            notify(translate(setting.label))
        }
    }
}

private class RowSemantics(
    private val selected: Boolean,
    private val description: String,
    private val clickLabel: String,
    private val profile: Profile?,
    private val longClickLabel: String,
    private val primaryActions: List<RowAction>,
    private val extraActions: List<RowAction>,
    private val onClickState: MutableState<() -> Unit>,
    private val onLongClickState: MutableState<() -> Unit>,
    private val actionLabels: ArrayList<String>,
    private val onActionState: MutableState<(RowAction) -> Unit>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.selected = selected
        receiver.contentDescription = description
        receiver.onClick(label = clickLabel) {
            // Reading .value here runs whichever click lambda the state holds at tap time, so the
            // callback can change without rebuilding the semantics.
            onClickState.value()
            true
        }
        // Only rows with a profile get a long-click action.
        if (profile != null) {
            receiver.onLongClick(label = longClickLabel) {
                onLongClickState.value()
                true
            }
        }
        // Labels are matched to actions by position in the combined list, so actionLabels needs at
        // least primaryActions.size + extraActions.size entries. For example, 2 primary and 1
        // extra action use labels 0, 1 and 2.
        receiver.customActions = (primaryActions + extraActions).mapIndexed { i, action ->
            CustomAccessibilityAction(actionLabels[i]) {
                onActionState.value(action)
                true
            }
        }
    }
}
