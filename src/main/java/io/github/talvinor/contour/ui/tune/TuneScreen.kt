package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.ContourAppKtExternalSyntheticLambda28
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.pal
import io.github.talvinor.contour.usb.DeviceController

/** The Tune page of the current profile: its name and its response graph, below [statusTop]. */
@Suppress("UNUSED_PARAMETER")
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
    Column(Modifier.fillMaxSize().padding(top = statusTop + 8.dp, start = 16.dp, end = 16.dp, bottom = fabSpace)) {
        Text(profile.name, Modifier.testTag("tune_title"), color = pal.text, style = Type.screenTitle)
        Box(Modifier.fillMaxWidth().height(240.dp)) {
            ContourAppKtExternalSyntheticLambda28(model, profile, sender, true)(currentComposer, 0)
        }
    }
}
