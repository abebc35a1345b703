package io.github.talvinor.contour.ui.tune

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Header · graph flex · footer, measured directly: the graph takes exactly the room the viewport
 * leaves after the top offset, the other two rows and two 8dp gaps, but never less than
 * [GRAPH_MIN].
 */
internal class ThreeRowLayoutPolicy(
    private val top: Dp,
    private val viewport: Int,
) : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        val header = measurables[0].first()
        val graph = measurables[1].first()
        val footer = measurables[2].first()
        val gap = 8.dp.roundToPx()
        val maxWidth = constraints.maxWidth
        // No minimum and an unbounded height, so header and footer report their natural heights.
        val loose = Constraints(maxWidth = maxWidth)
        val headerPlaceable = header.measure(loose)
        val footerPlaceable = footer.measure(loose)
        val headerHeight = headerPlaceable.height
        val footerHeight = footerPlaceable.height
        val topPx = top.roundToPx()
        // 8dp seams between the three regions (top·graph and graph·bottom).
        val graphHeight = (viewport - topPx - headerHeight - footerHeight - gap * 2)
            .coerceAtLeast(GRAPH_MIN.roundToPx())
        val graphPlaceable = graph.measure(Constraints.fixed(maxWidth, graphHeight))
        val width = constraints.maxWidth
        // The top offset is not part of this height. When the graph is held at GRAPH_MIN, the
        // total can exceed what the viewport leaves.
        val height = headerHeight + gap + graphHeight + gap + footerHeight
        return layout(width, height) {
            headerPlaceable.place(0, 0)
            graphPlaceable.place(0, headerHeight + gap)
            footerPlaceable.place(0, headerHeight + gap + graphHeight + gap)
        }
    }
}
