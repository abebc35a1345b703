/*
 * Collects requested page numbers and scrolls the pager to where that page sits among the pages
 * currently shown.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class PageRequestCollector(
    private val model: AppModel,
    private val sender: Sender,
    private val scope: CoroutineScope,
    private val pagesNow: MutableState<List<Int>>,
    private val pager: PagerState,
) : FlowCollector<Int> {
    override suspend fun emit(page: Int) {
        model.pageRequest = null
        // The request is cleared before leaveAb is called. The scroll is launched on scope from
        // its callback, and nothing scrolls if the page is not in pagesNow.
        sender.leaveAb { scope.launch { scrollPagerToPage(pagesNow, page, pager) } }
    }
}
