package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.ContourAppKtExternalSyntheticLambda28
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The Tune page of the current profile, below [statusTop]: its header, undo, redo and clear, the
 * response graph with A/B, the bands, the selected band's type and values, the preamp, and the
 * send button.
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
    val profile = model.current ?: return
    val editable = !sender.device.abBypassed && !sender.abBusy
    val index = model.selectedBand.coerceAtMost(profile.bands.size - 1)
    val band = profile.bands.getOrNull(index)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = statusTop + 8.dp, bottom = fabSpace)
            // A drag's steps make one undo entry: the tracker opens the gesture on the down and closes it once all fingers lift.
            .pointerInput(model) {
                val tracker = GestureTracker(model)
                coroutineScope {
                    launch { awaitPointerEventScope { with(tracker) { trackInitialPass() } } }
                    launch { awaitPointerEventScope { with(tracker) { trackFinalPass() } } }
                }
            },
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TuneScreenContent(model, profile, sender, tuneActions, true)()
        TuneScreenLambda12(controller, profile, sender, dacEditor, controller.link == Link.CONNECTED, Modifier.padding(horizontal = 16.dp))()
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TuneControlsLambda(model, profile, controller, sender, dacEditor, tuneActions, model.history[profile.id]?.redo?.isNotEmpty() == true)()
            Box(Modifier.weight(1f))
            ClearEqButtonLambda(!AppModel.isClear(profile), editable) { model.clear(profile.id) }()
        }
        Box(Modifier.fillMaxWidth().height(240.dp).padding(horizontal = 16.dp)) {
            ContourAppKtExternalSyntheticLambda28(model, profile, sender, true)(currentComposer, 0)
        }
        BandStrip(model, profile, tuneActions)
        if (band != null) {
            Box(Modifier.padding(horizontal = 16.dp)) { TypeRow(model, band) }
            for (param in listOf(Param.FREQ, Param.GAIN, Param.Q)) {
                ParamRow(
                    param, param.of(band)!!, editable, param.scaleFor(model.protocol.caps), { tuneActions.openValue(param) },
                    BandGainChangeAction(sender, model, profile, index, band, param),
                )
            }
        }
        PreampBar(model, profile, tuneActions)
        FamilyNotesContent(controller, 0, 0)(currentComposer as GapComposer, 0)
        TuneFootContent(0.dp, model, profile, controller, sender, dacEditor, tuneActions)()
    }
}
