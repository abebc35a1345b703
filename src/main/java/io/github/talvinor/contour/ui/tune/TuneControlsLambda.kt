/*
 * Captures all seven values TuneControls takes, including whether redo is possible, so the
 * controls can be passed as a zero-argument composable. The values are fixed at construction, so
 * showing a changed canRedo or profile needs a new instance.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.usb.DeviceController

/** Composable content that shows [TuneControls]. */
class TuneControlsLambda(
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
