package io.github.talvinor.contour.ui.dac

import io.github.talvinor.contour.ui.kit.Haptics

/**
 * Selects [index] with a segment haptic when [segmented], otherwise plays a reject haptic and calls
 * [onReject]; does nothing when [index] is already [previous].
 */
data class DacSliderStepHandler(
    val segmented: Boolean,
    val index: Int,
    val previous: Int?,
    val haptics: Haptics,
    val onChange: (Int) -> Unit,
    val onReject: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (segmented) {
            // Re-selecting the index already shown plays no haptic and reports nothing.
            if (previous == null || index != previous) {
                haptics.segment()
                onChange(index)
            }
        } else {
            // The reject path uses the same same-index check, so tapping the current index is
            // silent in both modes.
            if (previous == null || index != previous) {
                haptics.reject()
                onReject()
            }
        }
    }
}
