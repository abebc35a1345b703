package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.usb.DeviceController

/**
 * Wraps the tune content in a full-size BoxWithConstraints so the inner content can read the
 * height the parent allows. Every captured value goes to TuneSections unchanged.
 */
internal class TuneBody(
    private val padding: Dp,
    private val model: AppModel,
    private val profile: Profile,
    private val sender: Sender,
    private val tuneActions: TuneActions,
    private val simpleMode: Boolean,
    private val advancedMode: Boolean,
    private val controller: DeviceController,
    private val editor: DacEditor,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The scope's constraints, not a fixed size, supply the maxHeight that TuneSections
        // passes to its measure policy.
        BoxWithConstraints(
            modifier =
                Modifier
                    .fillMaxSize(),
            content = {
                TuneSections(
                    padding = padding,
                    model = model,
                    profile = profile,
                    sender = sender,
                    tuneActions = tuneActions,
                    simpleMode = simpleMode,
                    advancedMode = advancedMode,
                    controller = controller,
                    editor = editor,

                )(this)
            },
        )
    }
}
