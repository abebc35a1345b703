package io.github.talvinor.contour.core

/** How the Tune page's band strip fits its band numbers. */
object BandStripPlan {
    /** Whether the numbers [scroll], each cell [cellDp] wide, in [numbersDp] of width. */
    class Plan(val scroll: Boolean, val cellDp: Double, val numbersDp: Double)
}
