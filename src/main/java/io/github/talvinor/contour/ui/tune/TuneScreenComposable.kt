/*
 * Captures the tune screen's dependencies and two Dp values, then renders TuneScreen with them
 * when invoked as a composable lambda.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.usb.DeviceController

internal class TuneScreenComposable(
    private val model: AppModel,
    private val controller: DeviceController,
    private val sender: Sender,
    private val editor: DacEditor,
    private val tuneActions: TuneActions,
    private val padding: Dp,
    private val spacing: Dp,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Three parameters are renamed here: editor becomes dacEditor, padding becomes statusTop
        // and spacing becomes fabSpace. Both Dp values share one type, so the compiler does not
        // check their order.
        TuneScreen(
            model = model,
            controller = controller,
            sender = sender,
            dacEditor = editor,
            tuneActions = tuneActions,
            statusTop = padding,
            fabSpace = spacing,

        )
    }
}
