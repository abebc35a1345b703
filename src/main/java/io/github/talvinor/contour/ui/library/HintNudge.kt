package io.github.talvinor.contour.ui.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** The swipe hint: when the list is shown and there is a card to hint at, bumps [nudge] three
 *  times, six seconds apart, after a short delay. A bump is skipped while a card is open or the
 *  list is scrolling. */
internal suspend fun hintNudge(
    visible: Boolean,
    hintId: String?,
    listState: LazyListState,
    openId: MutableState<String?>,
    nudge: MutableIntState,
) {
    if (!visible || hintId == null) return
    delay(900)
    repeat(3) {
        // A skipped bump is not retried; the six-second wait still runs, so there are never more
        // than three.
        if (openId.value == null && !listState.isScrollInProgress) nudge.intValue++
        delay(6_000)
    }
}
