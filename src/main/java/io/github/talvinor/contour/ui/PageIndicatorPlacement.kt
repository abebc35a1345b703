/*
 * Adding the offset fraction lets the indicator slide between tab slots as the pager scrolls,
 * rather than jump.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.layout.Placeable
import kotlin.math.roundToInt

// Places the indicator at the pager's fractional page, clamped to the last tab.
class PageIndicatorPlacement(
  private val pagerState: PagerState,
  private val tabCount: Int,
  private val placeable: Placeable,
  private val slotWidth: Int
) : (Placeable.PlacementScope) -> Unit {
  override fun invoke(scope: Placeable.PlacementScope) {
    val floatPage = pagerState.currentPage.toFloat()
    // Page 1 with offset 0.25 and 270 px slots gives 337.5, which places at 338. A position of 3.2
    // with 4 tabs is held at 3.
    val x = ((pagerState.currentPageOffsetFraction + floatPage).coerceIn(0f, (tabCount - 1).toFloat()) * slotWidth).roundToInt()
    with(scope) {
      placeable.place(x, 0)
    }
  }
}
