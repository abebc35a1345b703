/*
 * Wraps Header in a composable lambda, passing model, profile, sender, actions and the enabled
 * flag on unchanged; nothing is composed until the returned lambda is invoked.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.TuneActions

fun TuneScreenContent(
    model: AppModel,
    profile: Profile,
    sender: Sender,
    actions: TuneActions,
    enabled: Boolean,
): @Composable () -> Unit = {
    Header(
        model,
        profile,
        sender,
        actions,
        enabled,
    )
}
