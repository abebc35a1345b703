/*
 * Captures the six values TuneFoot takes, the same set as TuneControls without the redo flag, and
 * forwards them in declaration order each time it is invoked as a zero-argument composable.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.usb.DeviceController

/** Recomposes [TuneFoot] with the same arguments. */
class TuneFootLambda(
    private val model: AppModel,
    private val profile: Profile,
    private val controller: DeviceController,
    private val sender: Sender,
    private val editor: DacEditor,
    private val actions: TuneActions,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        TuneFoot(model, profile, controller, sender, editor, actions)
    }
  }
