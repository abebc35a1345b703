package io.github.talvinor.contour.ui

import android.content.Context
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.EqState
import io.github.talvinor.contour.model.Sender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Leaves A/B mode; the follow-up step is told whether the current page is anything but the DAC page (id 2). */
class ContourAppTask(
    private val dRed: Int?,
    private val sIsNotImport: Sender,
    private val scope: CoroutineScope,
    private val showUnsupported: MutableState<Boolean>,
    private val pager: PagerState,
) : () -> Unit {
    override fun invoke() {
        // A null id counts as off the DAC page, so the flag is false only when the id is exactly
        // 2.
        val offDacPage = dRed == null || dRed != 2
        sIsNotImport.leaveAb {
            showUnsupported.value = offDacPage
            // Snaps the pager back to its last settled page, dropping any half-finished swipe. It
            // is launched because the scroll suspends.
            scope.launch { pager.animateScrollToPage(pager.settledPage) }
        }
    }
}

/** Marks every profile's current EQ as sent and reports how many were marked. */
class MarkAllSentTask(
    private val model: AppModel,
    private val snackbar: SnackbarHostState,
    private val scope: CoroutineScope,
    private val menuOpen: MutableState<Boolean>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The menu closes even when nothing gets marked.
        menuOpen.value = false
        var count = 0
        val profiles = model.profiles
        // Nothing is marked while loading, after a load error, during a delete, or with no
        // profiles. The count then stays 0 and no snackbar shows.
        if (!model.loading && !model.loadError && !model.deleting && profiles.isNotEmpty()) {
            // Later profiles with the same id replace earlier ones.
            val states = profiles.associate { it.id to EqState(it.bands, it.preampDb) }
            for ((id, state) in states) {
                model.setSent(id, state)
            }
            // Saved once after all profiles are marked, not once per profile.
            model.saveStateNow()
            // Counts distinct ids. For example, three profiles where two share an id report 2.
            count = states.size
        }
        if (count > 0) {
            // Dismissing the current snackbar first keeps the new message from waiting behind it.
            snackbar.currentSnackbarData?.dismiss()
            scope.launch {
                snackbar.showSnackbar(context.getString(R.string.marked_sent, count))
            }
        }
    }
}
