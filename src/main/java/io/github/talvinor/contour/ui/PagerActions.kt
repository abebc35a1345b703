package io.github.talvinor.contour.ui

import android.content.Context

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

import io.github.talvinor.contour.cn.R

/**
 * entries both picks the plural form and fills the count placeholder.
 */
internal suspend fun showProfilesSaved(snackbar: SnackbarHostState, context: Context, entries: Int) {
    snackbar.showSnackbar(
        context.resources.getQuantityString(
            R.plurals.library_profiles_saved, entries, entries,
        ),
        duration = SnackbarDuration.Short,
    )
}

// Scrolls to the position of the given page among the currently visible pages, if it is present.
internal suspend fun scrollPagerToPage(pagesNow: State<List<Int>>, page: Int, pager: PagerState) {
    // Scrolls by index within the visible list, not by page value.
    pagesNow.value.indexOf(page).let { idx -> if (idx >= 0) pager.animateScrollToPage(idx) }
}
