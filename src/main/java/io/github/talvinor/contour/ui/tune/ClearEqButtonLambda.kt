/*
 * Wraps the active and enabled flags and the confirm callback so ClearEqButton can be passed as a
 * zero-argument composable function.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable

/** Composable content that shows [ClearEqButton]. */
class ClearEqButtonLambda(
    private val isActive: Boolean,
    private val isEnabled: Boolean,
    private val onConfirm: () -> Unit,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        ClearEqButton(isActive, isEnabled, onConfirm)
    }
  }
