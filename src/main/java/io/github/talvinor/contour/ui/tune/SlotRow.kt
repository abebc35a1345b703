package io.github.talvinor.contour.ui.tune

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.ContourAppLambda35
import io.github.talvinor.contour.ui.kit.HapticsKt.LocalHaptics
import io.github.talvinor.contour.ui.pal
import io.github.talvinor.contour.ui.sink
import io.github.talvinor.contour.ui.sheets.SheetFrame
import io.github.talvinor.contour.ui.sheets.SheetTitle
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.launchOp
import io.github.talvinor.contour.usb.renameSlot
import kotlinx.coroutines.launch

/** A FiiO DAC's USER slots: a tap switches the DAC to one; a long press on a slot the DAC names opens its rename dialog. */
@Composable
fun SlotRow(controller: DeviceController, profile: Profile, sender: Sender, editor: DacEditor, enabled: Boolean, modifier: Modifier = Modifier) {
    val config = controller.dacTarget?.fiio ?: return
    val slots = remember(config) { config.userSlots.sorted() }
    val selected = controller.selectedSlot ?: controller.playingSlot
    val names = controller.snapshot?.nativeState?.names.orEmpty()
    val pendingSlot = remember { mutableStateOf<Int?>(null) }
    val barIndex = slots.indexOf(selected)
    val barFraction = animateFloatAsState(barIndex.coerceAtLeast(0).toFloat(), label = "slotBar")
    val barColor = animateColorAsState(if (enabled) pal.accent else pal.surface, label = "slotBarColor")
    val highlight = animateColorAsState(if (enabled) pal.onAccent else pal.text, label = "slotText")
    BoxWithConstraints(
        modifier.fillMaxWidth().height(44.dp).sink(SHAPE),
        content = TuneSlotsContent(
            slots, barIndex, SHAPE, barFraction, barColor, selected, config, config.userSlotNames, names, !config.userSlotNames,
            sender, controller, LocalHaptics.current, editor, pendingSlot, pendingSlot.value, pal, profile, highlight,
        ),
    )
    val slot = pendingSlot.value ?: return
    val label = names[slot]?.ifBlank { null } ?: config.slotLabels[slot].orEmpty()
    // The dialog numbers the slot as the DAC's USER slots count, from 1.
    RenameSlotDialogLambda(label, stringResource(R.string.tune_rename_title, label), (slots.indexOf(slot) + 1).toByte(), { pendingSlot.value = null }) {
        rename(controller, slot, it)
    }()
}

/** Names [slot] on the DAC as the controller runs its other operations: one at a time, a failure shown as its error. */
private fun rename(controller: DeviceController, slot: Int, name: String) {
    val handle = controller.findDac() ?: return
    if (controller.busy) return
    controller.busy = true
    controller.scope.launch {
        controller.launchOp({ controller.renameSlot(it, slot, name) }, handle, R.string.dac_write_failed, handle.target, controller.connectionEpoch, "rename", keepSnapshot = true)
    }
}

/** Asks, in a sheet, for a new name of the slot named [label]; the confirm button hands it to [onRenamed], and any end closes the sheet. */
@Composable
fun RenameSlotDialog(label: String, prompt: String, slot: Byte, onClose: () -> Unit, onRenamed: (String) -> Unit) {
    val input = remember { mutableStateOf(label) }
    SheetFrame(onClose) {
        SheetTitle(prompt)
        SlotNameFieldLambda(input, slot)()
        ContourAppLambda35(label, onClose, onRenamed, input)(currentComposer, 0)
    }
}

/** The rename dialog's confirm label. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun RenameLabel(label: String, input: MutableState<String>) = Text(stringResource(R.string.tune_rename))
