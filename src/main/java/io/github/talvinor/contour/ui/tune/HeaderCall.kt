/*
 * Captures the model, profile, sender, tune actions and enabled flag, then passes them unchanged
 * to Header when invoked from a composable context; it adds no state or logic of its own.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.TuneActions

private class HeaderCall(
    private val model: AppModel,
    private val profile: Profile?,
    private val sender: Sender,
    private val tuneActions: TuneActions,
    private val enabled: Boolean,
) {
    @Composable
    operator fun invoke() {
        Header(
            model = model,
            profile = profile,
            sender = sender,
            tuneActions = tuneActions,
            enabled = enabled
        )
    }
}
