package io.github.talvinor.contour.ui.dac

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Measures the slider child at the full track height. When [centered], the child is `|offsetFraction|` of
 * half the available width and is placed from the middle of the full width, to the left of it for a
 * negative [offsetFraction]. Otherwise the child grows from a square (the track height) up to the full
 * width by [position], and the layout takes the child's width.
 */
data class DacSliderLayout(
    val centered: Boolean,
    val offsetFraction: Float,
    val position: Float,
) : (MeasureScope, Measurable, Constraints) -> MeasureResult {
    /**
     * The constraints must be at least as wide as they are tall. Otherwise the range passed to
     * coerceIn below is empty and it throws.
     */
    override fun invoke(scope: MeasureScope, measurable: Measurable, constraints: Constraints): MeasureResult {
        val trackHeight = constraints.maxHeight
        if (centered) {
            // Integer division, so an odd width such as 301 gives 150.
            val squareSide = constraints.maxWidth / 2
            // For example, maxWidth 300 and offsetFraction -0.4 give squareSide 150 and a thumb 60
            // wide.
            val thumbWidth = (squareSide * abs(offsetFraction)).roundToInt()
            val placeable = measurable.measure(
                Constraints.fixed(width = thumbWidth, height = trackHeight),
            )
            return scope.layout(
                width = constraints.maxWidth,
                height = trackHeight,
                placementBlock = DacSliderPlacement(thumbWidth, placeable, offsetFraction, squareSide),
            )
        }
        val availableWidth = constraints.maxWidth - trackHeight
        // For example, width 300, height 40 and position 0.5 give 40 + 260 * 0.5 = 170. A position
        // outside 0..1 is clamped to the square or the full width.
        val sliderWidth = (trackHeight + availableWidth * position)
            .roundToInt()
            .coerceIn(trackHeight, constraints.maxWidth)
        val placeable = measurable.measure(
            Constraints.fixed(width = sliderWidth, height = trackHeight),
        )
        return scope.layout(
            width = sliderWidth,
            height = trackHeight,
            placementBlock = { placeable.place(0, 0) },
        )
    }
}
