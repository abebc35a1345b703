package io.github.talvinor.contour.ui.library

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import io.github.talvinor.contour.core.UnsignedKt.Companion.fullSwipeArmed
import io.github.talvinor.contour.ui.kit.Haptics
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Watches whether a drag towards negative offsets has passed the full-swipe
 * threshold (the larger of 55% of the row width and [revealNow] plus
 * [fullMargin]) and passes each change on to [haptics] and [arm].
 */
internal suspend fun swipeRowFullSwipeWatch(
    revealNow: State<Number>,
    offset: MutableFloatState,
    fullMargin: Float,
    width: androidx.compose.runtime.MutableIntState,
    fullSwipeStart: State<Float?>,
    haptics: Haptics,
    arm: Animatable<Float, AnimationVector1D>,
) {
    // distinctUntilChanged forwards only changes in the armed state, not every drag frame, and
    // collectLatest cancels the previous handler if the state flips again first.
    snapshotFlow {
        // Example: a width of 400 gives 220, and revealNow 160 plus a fullMargin of 40 gives 200,
        // so the threshold is 220.
        fullSwipeArmed(
            -offset.floatValue,
            maxOf(width.intValue * 0.55f, revealNow.value.toFloat() + fullMargin),
            fullSwipeStart.value,
        )
    }.distinctUntilChanged().collectLatest(armHaptics(haptics, arm, 1))
}

/**
 * Mirror of [swipeRowFullSwipeWatch] for drags towards positive offsets.
 */

internal suspend fun swipeRowFullSwipeWatchNegated(
    revealNow: State<Number>,
    offset: MutableFloatState,
    fullMargin: Float,
    width: androidx.compose.runtime.MutableIntState,
    fullSwipeStart: State<Float?>,
    haptics: Haptics,
    arm: Animatable<Float, AnimationVector1D>,
) {
    snapshotFlow {
        // The offset is not negated here, so positive offsets are measured against the same
        // threshold.
        fullSwipeArmed(
            offset.floatValue,
            maxOf(width.intValue * 0.55f, revealNow.value.toFloat() + fullMargin),
            fullSwipeStart.value,
        )
    }.distinctUntilChanged().collectLatest(armHaptics(haptics, arm, 2))
}

/**
 * What a change of the full-swipe state does: a detent as the row arms, and [arm] moves to 1
 * while armed and back to 0; [side] is 1 for the end's actions and 2 for the start's.
 */
@Suppress("UNUSED_PARAMETER")
internal fun armHaptics(haptics: Haptics, arm: Animatable<Float, AnimationVector1D>, side: Int): suspend (Boolean) -> Unit = { armed ->
    if (armed) haptics.detent()
    arm.animateTo(if (armed) 1f else 0f)
}
