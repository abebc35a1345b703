package io.github.talvinor.contour.ui.library

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Plays a short wiggle hinting at the row's swipe when [nudge] is non-zero and
 * the row is at rest ([open] is NONE and [offset] is 0) with no animation in
 * [anim] still running. The launched job is stored in [anim]; [nudging] is true
 * while it runs and is cleared in its finally.
 */
internal fun CoroutineScope.swipeRowNudge(
    nudge: Int,
    open: Side,
    offset: MutableFloatState,
    anim: MutableState<Job?>,
    hop: Float,
    nudging: MutableState<Boolean>,
) {
    if (nudge == 0 || open != Side.NONE) return
    if (offset.floatValue != 0f) return
    val running = anim.value
    // An unfinished job in anim, such as a settle or an earlier nudge, blocks the wiggle so it
    // does not compete for offset.
    if (running != null && running.isActive) return
    anim.value = launch {
        nudging.value = true
        try {
            val settle = spring<Float>(dampingRatio = 0.5f, stiffness = 400f)
            // Starting from a literal 0 relies on the offset check above; later legs start from
            // the current offset instead.
            animate(0f, -hop, animationSpec = tween(durationMillis = 170, easing = FastOutSlowInEasing)) { value, _ ->
                offset.floatValue = value
            }
            animate(offset.floatValue, 0f, animationSpec = settle) { value, _ ->
                offset.floatValue = value
            }
            delay(70)
            // Smaller second hop at 55% of the first
            animate(
                offset.floatValue,
                -hop * 0.55f,
                animationSpec = tween(durationMillis = 140, easing = FastOutSlowInEasing),
            ) { value, _ ->
                offset.floatValue = value
            }
            animate(offset.floatValue, 0f, animationSpec = settle) { value, _ ->
                offset.floatValue = value
            }
        } finally {
            // This also runs on cancellation, so nudging is cleared if the job stops mid-wiggle.
            nudging.value = false
        }
    }
}
