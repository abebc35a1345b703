/*
 * Places the centered slider's child against the midpoint half. The child ends at the midpoint for
 * a negative fraction and starts there otherwise; with half 200 and width 50, x is 150 or 200.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.ui.layout.Placeable

data class DacSliderPlacement(
    private val thumbWidth: Int,
    private val placeable: Placeable,
    private val fraction: Float,
    private val half: Int,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(placementScope: Placeable.PlacementScope) {
        // A zero-width child is skipped.
        if (thumbWidth > 0) {
            val xPos = if (fraction < 0f) half - thumbWidth else half
            with(placementScope) {
                placeable.place(
                    x = xPos,
                    y = 0,
                )
            }
        }
    }
}
