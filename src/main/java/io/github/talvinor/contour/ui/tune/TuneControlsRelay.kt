/*
 * Holds the same seven values as TuneControlsLambda and calls TuneControls with them in the same
 * order, so both classes draw the same controls for equal arguments. Nothing is recomputed on
 * invoke, so a changed value needs a new instance.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.usb.DeviceController

/** Recomposes [TuneControls] with the same arguments. */
class TuneControlsRelay(
    private val model: AppModel,
    private val profile: Profile,
    private val controller: DeviceController,
    private val sender: Sender,
    private val editor: DacEditor,
    private val actions: TuneActions,
    private val canRedo: Boolean,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        TuneControls(model, profile, controller, sender, editor, actions, canRedo)
    }
  }
