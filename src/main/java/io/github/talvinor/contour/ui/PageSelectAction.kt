/*
 * Turns a tab selection into a pager move. It records the chosen page and starts an animated
 * scroll without blocking the caller.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scrolls the pager to the captured page in the captured scope; the Boolean argument is not used.
class PageSelectAction(
  private val scope: CoroutineScope,
  private val state: MutableState<Int>,
  private val page: Int,
  private val pagerState: PagerState,
  private val classId: Byte
) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) {
    when (classId.toInt()) {
      0 -> scope.launch {
        // The page is stored before the animation suspends, so state already holds the new page
        // while the pager is still scrolling.
        state.value = page
        pagerState.animateScrollToPage(page)
      }
      else -> scope.launch {
        state.value = page
        pagerState.animateScrollToPage(page)
      }
    }
  }
}
