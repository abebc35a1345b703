/*
 * Holds every argument for BandNumbers as a field and, when invoked inside a composition, forwards
 * them unchanged, so the call can be built in one place and emitted later.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.TuneActions

private class BandNumbersCall(
    private val model: AppModel,
    private val profile: Profile?,
    private val tuneActions: TuneActions,
    private val eqValid: Boolean,
    private val level: Float,
    private val animated: Boolean,
    private val fraction: Float,
    private val modifier: Modifier,
) {
    @Composable
    operator fun invoke() {
        // The stored fraction is handed to BandNumbers under the parameter name barH, not under
        // its own name.
        BandNumbers(
            model = model,
            profile = profile,
            tuneActions = tuneActions,
            eqValid = eqValid,
            level = level,
            animated = animated,
            barH = fraction,
            modifier = modifier
        )
    }
}
