package io.github.talvinor.contour.ui.tune

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints

/**
 * Measures the second slot at its natural height and gives the first slot exactly the height
 * left over, filling the incoming maximum size.
 */
internal object ContentFillLayoutPolicy : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        val content = measurables[0].first()
        val anchor = measurables[1].first()
        val maxWidth = constraints.maxWidth
        // The anchor is measured first with unbounded height, because the body's height depends on
        // it.
        val anchored = anchor.measure(Constraints(maxWidth = maxWidth))
        val taken = anchored.height
        // Clamped so the body can never be handed a negative height.
        val reserved = (constraints.maxHeight - taken).coerceAtLeast(0)
        val body = content.measure(
            Constraints.fixed(constraints.maxWidth, reserved),
        )
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        return layout(width, height) {
            body.place(0, 0)
            // If the anchor is taller than maxHeight, this offset is negative and it extends above
            // the top edge.
            anchored.place(0, constraints.maxHeight - taken)
        }
    }
}
