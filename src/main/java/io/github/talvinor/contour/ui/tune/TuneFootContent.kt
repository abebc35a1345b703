/*
 * Returns a composable lambda that lays out the tune screen's footer: a Box with 16dp side
 * padding, 8dp top padding and a bottom padding chosen by the caller, holding TuneFoot aligned to
 * the top start. Every other argument is passed on to TuneFoot unchanged.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.usb.DeviceController

/**
 * The function itself is not composable; the lambda it returns composes only when invoked, using
 * the bottomPadding captured when it was created.
 */
fun TuneFootContent(
    bottomPadding: Dp,
    model: AppModel,
    profile: Profile,
    controller: DeviceController,
    sender: Sender,
    editor: DacEditor,
    actions: TuneActions,
): @Composable () -> Unit = {
    Box(
        Modifier
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp, bottom = bottomPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        TuneFoot(
            model,
            profile,
            controller,
            sender,
            editor,
            actions,
        )
    }
}
