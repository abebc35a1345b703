/*
 * Bundles the inputs for PreampBar, including the nullable profile and preamp value, and forwards
 * each one under the same name when invoked inside a composition, so the bar can be described once
 * and rendered later without changing its arguments.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender

private class PreampBarCall(
    private val model: AppModel,
    private val profile: Profile?,
    private val preamp: Double?,
    private val eqValid: Boolean,
    private val animated: Boolean,
    private val sender: Sender,
    private val modifier: Modifier,
) {
    @Composable
    operator fun invoke() {
        PreampBar(
            model = model,
            profile = profile,
            preamp = preamp,
            eqValid = eqValid,
            animated = animated,
            sender = sender,
            modifier = modifier
        )
    }
}
