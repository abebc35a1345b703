package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Settle [offset] to the rest position for [open]: 0 when NONE, [revealLeft]
 * when LEFT, or -[reveal] when RIGHT. Skips when the offset is already there.
 */
internal fun swipeRowSettle(
    open: Side,
    reveal: Float,
    revealLeft: Float,
    offset: MutableFloatState,
    scope: CoroutineScope,
    anim: MutableState<Job?>,
) {
    val target =
        when (open) {
            Side.NONE -> 0f
            Side.LEFT -> revealLeft
            // RIGHT rests at a negative offset, so reveal is the positive width of that side.
            Side.RIGHT -> -reveal
        }
    // The comparison is exact: only an offset already at the rest value skips the call, and any
    // other value, however close, is animated.
    if (offset.floatValue != target) swipeRowAnimateTo(scope, anim, offset, target)
}
