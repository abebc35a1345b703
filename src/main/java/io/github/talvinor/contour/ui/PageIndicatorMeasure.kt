/*
 * Serves as the measure block for the tab indicator. Horizontal placement is left to
 * PageIndicatorPlacement, which reads the pager during placement.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

// Measures the page indicator as one tab wide and the full height, then places it by the pager position.
class PageIndicatorMeasure(
  private val tabCount: Int,
  private val pagerState: PagerState
) : (MeasureScope, Measurable, Constraints) -> MeasureResult {
  override fun invoke(scope: MeasureScope, measurable: Measurable, constraints: Constraints): MeasureResult {
    // Integer division splits the width into equal slots and drops the remainder. For example,
    // 1080 px over 4 tabs gives 270 and over 7 gives 154. tabCount must be above zero.
    val slotWidth = constraints.maxWidth / tabCount
    val height = constraints.maxHeight
    val placeable = measurable.measure(Constraints.fixed(slotWidth, height))
    return scope.layout(
      constraints.maxWidth,
      constraints.maxHeight,
      emptyMap(),
      PageIndicatorPlacement(pagerState, tabCount, placeable, slotWidth)
    )
  }
}
