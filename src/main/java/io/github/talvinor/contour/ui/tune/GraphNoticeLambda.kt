/*
 * Captures the app model and a modifier so GraphNotice can be passed as a zero-argument
 * composable; each call forwards both unchanged.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.github.talvinor.contour.model.AppModel

/** Composable content that shows [GraphNotice]. */
class GraphNoticeLambda(
    private val model: AppModel,
    private val targetModifier: Modifier,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        GraphNotice(model, targetModifier)
    }
}
