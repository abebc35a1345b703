/*
 * Draws a pill-shaped tab bar, 104 dp per page and 44 dp high, with an accent indicator beneath a
 * row of equal-width tabs. PageIndicatorMeasure sizes the indicator to one slot and moves it with
 * the pager's page and offset fraction. A tab is highlighted when the pager's currentPage equals
 * its position in pages. Its label, test tag and onSelect value come from its page id instead. If
 * the list order differs from the pager's order, the highlight and the label can disagree.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.cn.R

/**
 * The bottom bar of the pager: one tab per page id in [pages] (0 Tune, 1 Library, 2 DAC) under a
 * highlight that slides with the pager; a tab tap hands its page id to [onSelect].
 */
@Composable
fun PageBar(pagerState: PagerState, pages: List<Int>, onSelect: (Int) -> Unit, modifier: Modifier) {
    // The same shape is used for the bar and the indicator, so their rounded ends line up.
    val shape = RoundedCornerShape(22.dp)
    // Three pages give 312 dp. pages must not be empty, because the indicator's measure divides by
    // its size.
    Box(modifier.width((pages.size * 104).dp).height(44.dp).background(pal.surface2, shape).testTag("page_bar")) {
        // Drawn before the Row, so the tab text paints over it. Padding after layout insets the
        // accent 3 dp inside its measured slot.
        Box(
            Modifier.fillMaxSize()
                .layout(PageIndicatorMeasure(pages.size, pagerState))
                .padding(3.dp)
                .background(pal.accent, shape),
        )
        Row(Modifier.fillMaxSize()) {
            // The index drives selection; the page id drives the label, the tag and the callback.
            pages.forEachIndexed { index, page ->
                val selected = pagerState.currentPage == index
                // weight(1f) splits the row evenly, matching the indicator's integer slot width up
                // to the dropped remainder pixels.
                Box(
                    Modifier.weight(1f).fillMaxHeight().clickable { onSelect(page) }.testTag("tab_$page"),
                    contentAlignment = Alignment.Center,
                ) {
                    // Selected text uses onAccent so it reads against the accent indicator under
                    // it.
                    Text(
                        stringResource(
                            when (page) {
                                0 -> R.string.page_tune
                                // Any id other than 0 or 2, such as 1 or 5, gets the library
                                // label.
                                2 -> R.string.page_dac
                                else -> R.string.page_library
                            },
                        ),
                        style = Type.segment,
                        color = if (selected) pal.onAccent else pal.text,
                    )
                }
            }
        }
    }
}
