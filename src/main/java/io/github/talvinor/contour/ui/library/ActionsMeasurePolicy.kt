package io.github.talvinor.contour.ui.library

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

/**
 * Measures and places the exposed actions.
 *
 * The children come in three groups of [n]: the buttons, then their icons,
 * then their labels. [offset] and [arm] are read once per measure pass.
 */
internal class ActionsMeasurePolicy(
    private val offset: () -> Float,
    private val arm: () -> Float,
    private val n: Int,
    private val geo: Geo,
    private val mirrored: Boolean,
) : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val w = constraints.maxWidth
        val h = constraints.maxHeight

        val offset = offset()
        val arm = arm()

        // Each button fills its slot, less the inset, at full height.
        val btns = List(n) { i ->
            val width = (geo.slotWidth(offset, arm, i) - geo.inset).roundToInt().coerceAtLeast(0)
            // Width is clamped to 0 above because Constraints.fixed rejects negative sizes.
            measurables[i].measure(Constraints.fixed(width, h))
        }
        // Icons and labels are measured unconstrained.
        val icons = List(n) { i -> measurables[n + i].measure(Constraints()) }
        // Labels start at index 2n, so at least 3n children are needed.
        val labels = List(n) { i -> measurables[2 * n + i].measure(Constraints()) }

        return layout(w, h) {
            for (i in 0 until n) {
                // Left edge of slot i: the start of the revealed strip plus the slots before it.
                var left = w - geo.revealed(offset)
                // With w 400, revealed 240 and 80-wide slots, slot 2 starts at 400 - 240 + 80 + 80
                // = 320.
                for (j in 0 until i) left += geo.slotWidth(offset, arm, j)
                val cellLeft = left + geo.inset

                val x = if (mirrored) w - (cellLeft + btns[i].width) else cellLeft
                btns[i].place(x.roundToInt(), 0)

                val midpoint = cellLeft + btns[i].width / 2f
                val settled = if (mirrored) w - midpoint else midpoint
                val travel = geo.travel(offset, i)
                // The icon travels from the middle of the revealed gap, at its hint row,
                // to the centre of its button, raised above the label.
                val retreatAnchor = if (geo.gap > 0f) w - geo.gap / 2f
                else w - geo.revealed(offset) / 2f
                val frontMidpoint = cellLeft + btns[i].width / 2f

                // Hint rows spread evenly around the centre: with geo.n 3, rows 0, 1, 2 sit at -1,
                // 0, +1 hintStep.
                val rest = h / 2f + (i - (geo.n - 1) / 2f) * geo.hintStep
                val raised = h / 2f - geo.raise

                // Linear blend: travel 0 stays at the anchor and 1 reaches the button centre;
                // anchor 370, centre 250, travel 0.5 gives 310.
                val baseX = (frontMidpoint - retreatAnchor) * travel + retreatAnchor
                val baseY = (raised - rest) * travel + rest

                // Mirroring after the blend flips both endpoints together.
                val iconX = if (mirrored) w - baseX else baseX
                icons[i].place(
                    (iconX - icons[i].width / 2f).roundToInt(),
                    (baseY - icons[i].height / 2f).roundToInt(),
                )
                labels[i].place(
                    (settled - labels[i].width / 2f).roundToInt(),
                    (h / 2f + geo.labelTop).roundToInt(),
                )
            }
        }
    }
}
