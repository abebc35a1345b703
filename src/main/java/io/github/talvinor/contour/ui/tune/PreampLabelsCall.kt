/*
 * Stores two label colors and the optional start and end handlers, and passes them in that order
 * to PreampLabels when invoked.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class PreampLabelsCall(
    private val text: Color,
    private val textMute: Color,
    private val onStart: (() -> Unit)?,
    private val onEnd: (() -> Unit)?,
) {
    @Composable
    operator fun invoke() {
        PreampLabels(text, textMute, onStart, onEnd)
    }
}
