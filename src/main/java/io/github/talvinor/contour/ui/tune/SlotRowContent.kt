/*
 * Holds the arguments for one SlotRow and renders it, forwarding each value unchanged, when the
 * instance is invoked inside a composition.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.usb.DeviceController

/**
 * It has no function supertype, so it must be called as an expression and cannot be passed where a
 * composable lambda is expected.
 */
internal class SlotRowContent(
    private val controller: DeviceController,
    private val profile: Profile,
    private val sender: Sender,
    private val editor: DacEditor,
    private val enabled: Boolean,
    private val modifier: Modifier,
) {
    @Composable
    operator fun invoke() {
        SlotRow(
            controller = controller,
            profile = profile,
            sender = sender,
            editor = editor,
            enabled = enabled,
            modifier = modifier,

        )
    }
}
