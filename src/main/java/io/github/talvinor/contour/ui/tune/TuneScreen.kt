/*
 * Draws the Tune page of the current profile and builds the controls shown below its graph.
 * TuneScreen wraps TuneBody in a box that watches every pointer gesture, so that a drag's many
 * edits become a single undo entry. TuneBelowGraph returns a composable lambda that stacks, in
 * order, the slot row, the undo, redo and clear row, the band strip, the selected band's type and
 * parameter rows, the preamp, the family notes and the footer. Its editing controls are live only
 * while the sender's device is not A/B bypassed and no A/B switch is busy.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.ui.sheets.Sheet
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.pal
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The Tune page of the current profile, below [statusTop] and above [fabSpace]: its header, the
 * response graph with A/B between, and below them [TuneBelowGraph]'s controls, laid out by
 * [TuneBody].
 */
@Composable
fun TuneScreen(
    model: AppModel,
    controller: DeviceController,
    sender: Sender,
    dacEditor: DacEditor,
    tuneActions: TuneActions,
    statusTop: Dp,
    fabSpace: Dp,
) {
    // With no current profile the page draws nothing at all.
    val profile = model.current ?: return
    Box(
        Modifier.fillMaxSize().padding(bottom = fabSpace)
            // A drag's steps make one undo entry: the tracker opens the gesture on the down and closes it once all fingers lift.
            .pointerInput(model) {
                // pointerInput is keyed on model, so a new model restarts this block and builds a
                // fresh tracker.
                val tracker = GestureTracker(model)
                // coroutineScope does not return until both launched readers end, so the tracker
                // keeps watching for as long as the block is active.
                coroutineScope {
                    // Two coroutines read the same events, one in the initial pass and one in the
                    // final pass.
                    launch { awaitPointerEventScope { with(tracker) { trackInitialPass() } } }
                    launch { awaitPointerEventScope { with(tracker) { trackFinalPass() } } }
                }
            },
    ) {
        // TuneBody builds a composable that is invoked here at once, with 8 dp added below
        // statusTop.
        TuneBody(statusTop + 8.dp, model, profile, sender, tuneActions, true, true, controller, dacEditor)()
    }
}

/**
 * What the Tune page shows below the graph: the DAC's slots, undo, redo and clear, the bands, the
 * selected band's type and values, the preamp, the family notes and the send button.
 */
@Suppress("UNUSED_PARAMETER")
fun TuneBelowGraph(
    model: AppModel,
    profile: Profile,
    controller: DeviceController,
    sender: Sender,
    editor: DacEditor,
    tuneActions: TuneActions,
    advancedMode: Boolean,
): @Composable () -> Unit = {
    val editable = !sender.device.abBypassed && !sender.abBusy
    val index = model.selectedBand.coerceAtMost(profile.bands.size - 1)
    val band = profile.bands.getOrNull(index)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SlotRowContent(controller, profile, sender, editor, controller.link == Link.CONNECTED, Modifier)()
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Redo is offered only when this profile's history has a non-empty redo list; a
            // profile with no history entry counts as having none.
            TuneControlsLambda(model, profile, controller, sender, editor, tuneActions, model.history[profile.id]?.redo?.isNotEmpty() == true)()
            // This weighted spacer pushes the clear button to the end of the row.
            Box(Modifier.weight(1f))
            ClearEqButtonLambda(!AppModel.isClear(profile), editable) { model.clear(profile.id) }()
        }
        BandStripContent(model, profile, tuneActions, editable, 0)(currentComposer, 0)
        // With no bands, index is coerceAtMost(-1), so -1, and getOrNull(-1) gives null; the type
        // and parameter rows are then skipped.
        if (band != null) {
            // TypeRowContent kind 0 draws TypeRow, and kind 2 on the next line draws PassTypeRow.
            TypeRowContent(model, band.type, editable, 0, 0)(currentComposer, 0)
            TypeRowContent(model, band.type, editable, 0, 2)(currentComposer, 0)
            // param.of(band) must give a value for FREQ, GAIN and Q, or the !! throws.
            for (param in listOf(Param.FREQ, Param.GAIN, Param.Q)) {
                // A row is marked open only when the current sheet is a Value sheet for that same
                // param; any other sheet casts to null.
                ParamRowContent(
                    param, param.of(band)!!, editable, param.scaleFor(model.protocol.caps), { tuneActions.openValue(param) },
                    (tuneActions.sheetDelegate.value as? Sheet.Value)?.param == param,
                    BandGainChangeAction(sender, model, profile, index, band, param), 0,
                )(currentComposer as GapComposer, 0)
            }
        }
        Row {
            Text(stringResource(R.string.param_preamp), Modifier.weight(1f), color = pal.textDim, style = Type.label)
            // Tapping the preamp value opens the PREAMP value sheet.
            Text(shown(Param.PREAMP, model.shownPreamp(profile)), Modifier.clickable { tuneActions.openValue(Param.PREAMP) }.testTag("value_preamp"), color = pal.text, style = Type.label)
        }
        // The preamp bar's flag is true only when the protocol finds no issues in the profile's
        // bands.
        PreampBar(model, profile, null, model.protocol.bandIssues(profile.bands).isEmpty(), true, sender, Modifier)
        FamilyNotesContent(controller, 0, 0)(currentComposer as GapComposer, 0)
        TuneFootContent(0.dp, model, profile, controller, sender, editor, tuneActions)()
    }
}
