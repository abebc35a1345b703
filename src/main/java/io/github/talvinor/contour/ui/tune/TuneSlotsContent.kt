/*
 * Builds the content of a BoxWithConstraints that shows a row of equal-width slot cells with a
 * selection bar behind them. The bar is placed at barFraction times the cell width, so a
 * non-integer value puts it between cells. Each cell takes its label from the device's slot
 * labels, from user names while editing, or with a "USER" prefix stripped in user mode, and colors
 * it by selection and active slot. A tap goes to a HapticsLeaveAbAction for that slot. A long
 * press, offered only while editing and not busy, writes the slot into pendingSlot.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.res.stringResource
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.Lift
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.lift
import io.github.talvinor.contour.usb.DeviceController

/**
 * slots gives both the cell order and the count that sets cellW; a barIndex below zero hides the
 * bar, but its position comes only from barFraction.
 */
fun TuneSlotsContent(
    slots: List<Int>,
    barIndex: Int,
    shape: RoundedCornerShape,
    barFraction: State<Float>,
    barColor: State<Color>,
    selectedSlot: Int?,
    config: FiioConfig,
    editing: Boolean,
    names: Map<Int, String>,
    userMode: Boolean,
    sender: Sender,
    controller: DeviceController,
    haptics: Haptics,
    editor: DacEditor,
    pendingSlot: MutableState<Int?>,
    activeSlot: Int?,
    palette: Palette,
    profile: Profile,
    highlightColor: State<Color>,
): @Composable BoxWithConstraintsScope.() -> Unit = {
    val cellW = maxWidth / slots.size
    // Selection bar, one cell wide, shifted by barFraction cells.
    if (barIndex >= 0) {
        // Drawn before the Row so it sits beneath the labels; with maxWidth 320.dp and four slots,
        // cellW is 80.dp, and a barFraction of 1.5 offsets the bar by 120.dp, halfway between the
        // second and third cells.
        Box(
            Modifier
                .offset(x = barFraction.value * cellW)
                .width(cellW)
                .fillMaxHeight()
                .lift(shape, Lift.RAISED)
                .background(barColor.value, shape),
        )
    }
    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        slots.forEach { slot ->
            val isSelected = slot == selectedSlot
            // A slot missing from config.slotLabels falls back to a formatted string resource
            // carrying the slot number.
            val firmName = config.slotLabels[slot]
                ?: stringResource(R.string.tune_slot_fallback_label, slot)
            // While editing, a null or blank user name falls back to firmName; outside editing,
            // user mode strips a leading "USER", so "USER2" shows as "2".
            val base = if (editing) names[slot]?.ifBlank { firmName } ?: firmName
            else if (userMode) firmName.removePrefix("USER") else firmName
            // weight(1f) gives every cell an equal share of the row, which keeps the cells lined
            // up with the bar's cellW; the clip keeps touch feedback inside the rounded shape.
            val cellModifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clip(shape)
            // This flag gates the whole clickable, so taps and long presses are both ignored while
            // sendingId is set or abBusy, connecting or renaming is true.
            val renameEnabled = sender.sendingId == null &&
                !sender.abBusy && !controller.connecting && !controller.renaming
            // A null handler leaves the cell with no long-press action.
            val onRename:
                (() -> Unit)? = if (editing && !controller.busy) {
                    remember(haptics, slot) { {
                        haptics.tap()
                        // pendingSlot is state owned by the caller; besides the haptic tap,
                        // setting it is the only effect of the long press.
                        pendingSlot.value = slot
                    } }
                } else null
            // Remembered per haptics, sender, editor and slot, so recomposition reuses the same
            // handler instance.
            val onSelect = remember(haptics, sender, editor, slot) {
                HapticsLeaveAbAction(haptics, sender, editor, slot)
            }
            // The test tag carries the slot number, for example "slot_3" for slot 3.
            Column(
                cellModifier
                    .combinedClickable(enabled = renameEnabled, onLongClick = onRename, onClick = onSelect)
                    .testTag("slot_$slot"),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = base,
                    color = when {
                        // Selection takes priority over dimming; when an active slot exists, every
                        // other unselected slot is dimmed.
                        isSelected -> highlightColor.value
                        activeSlot != null && slot != activeSlot -> palette.textDim
                        else -> palette.text
                    },
                    maxLines = 1,
                    style = Type.segment,
                )
                // In user mode the selected cell gets a second, smaller label under its name in
                // the highlight color.
                if (userMode && isSelected) {
                    Text(
                        stringResource(R.string.tune_slot_user),
                        color = highlightColor.value,
                        maxLines = 1,
                        style = Type.small,
                    )
                }
                // A small dot under a slot that holds the current profile.
                if (!isSelected && controller.holds(slot, profile)) {
                    // Skipped on the selected cell, which is already shown in the highlight color.
                    Box(
                        Modifier
                            .padding(top = 4.dp)
                            .width(18.dp)
                            .height(3.dp)
                            .background(palette.accent, RoundedCornerShape(2.dp)),
                    )
                }
            }
        }
    }
}
