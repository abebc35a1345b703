/*
 * Turns pointer input on a swipeable row into a tap, long press, partial reveal or full-swipe
 * commit. Each gesture is first classified inside the long-press window; the chosen branch then
 * fires a callback, drags the shared offset clamped towards one side, or swallows events. All
 * coordination with the row goes through the passed state holders: offset, open side, the running
 * animation job, and callbacks read through .value at the moment they fire, so the most recently
 * assigned lambda runs. After any gesture that is not a swipe, a closed row left off-center is
 * animated back to zero unless a live animation already owns it.
 */
package io.github.talvinor.contour.ui.library

import android.os.Build
import android.os.SystemClock
import android.view.HapticFeedbackConstants

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.positionChange

import io.github.talvinor.contour.core.UnsignedKt.Companion.fullSwipeArmed
import io.github.talvinor.contour.ui.kit.Haptics

import kotlin.math.abs
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * fullSwipeStart is set only while a swipe drag runs and is cleared in a finally block, so other
 * readers see null between gestures.
 */
internal fun swipeRowPointerHandler(
    hasLeft: MutableState<Boolean>,
    openNow: MutableState<Side>,
    longPress: MutableState<() -> Unit>,
    tap: MutableState<() -> Unit>,
    swipe: MutableState<() -> Unit>,
    offset: MutableFloatState,
    scope: CoroutineScope,
    width: MutableIntState,
    revealNow: State<Float>,
    revealLeftNow: State<Float>,
    nudging: MutableState<Boolean>,
    anim: MutableState<Job?>,
    full: MutableState<() -> Unit>,
    fullLeft: MutableState<() -> Boolean>,
    fullSwipeStart: MutableState<Float?>,
    fullMargin: Float,
    setOpen: MutableState<(Side) -> Unit>,
    haptics: Haptics,
    arm: Animatable<Float, AnimationVector1D>,
    armLeft: Animatable<Float, AnimationVector1D>,
): PointerInputEventHandler = PointerInputEventHandler {
    // Each gesture is classified within the long-press window as a tap (1) or a
    // horizontal swipe (2); running out of time means a long press.
    awaitEachGesture {
        val pass = PointerEventPass.Main
        // requireUnconsumed = false lets a down that a child already consumed still start
        // classification.
        val down = awaitFirstDown(requireUnconsumed = false, pass = pass)
        val slop = viewConfiguration.touchSlop
        // An open row keeps its side; a row resting off-center (outside a nudge)
        // counts as open to the side it is displaced towards.
        val activeSide = when {
            openNow.value != Side.NONE -> openNow.value
            // The ±1 tolerance treats a tiny leftover offset as rest; a negative offset during a
            // nudge is ignored, but a positive one still counts as open left.
            offset.floatValue < -1f && !nudging.value -> Side.RIGHT
            offset.floatValue > 1f -> Side.LEFT
            else -> Side.NONE
        }
        // For an open row, the swipe direction stays pinned to the open side, and a quick tap
        // closes the row instead of calling tap.
        val stayTapOnly = activeSide != Side.NONE
        var mode = activeSide
        var pan = Offset.Zero
        // Yields null on timeout, otherwise 1 for release or a lost pointer, 2 for a horizontal
        // claim, and 3 to yield to another handler. Claim 3 has no branch of its own and only
        // reaches the stray-offset settle at the end.
        val phase = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            var claim = 0
            while (claim == 0) {
                val event = awaitPointerEvent(pass)
                val change = event.changes.firstOrNull { it.id == down.id }
                if (change == null || !change.pressed) {
                    claim = 1
                } else if (change.isConsumed) {
                    // Another handler (e.g. a scroll) took the pointer.
                    claim = 3
                } else {
                    pan += change.positionChange()
                    // With slop 8, a pan of (10, 4) claims horizontally, while (10, 12) or (5, 12)
                    // ends in claim 3 because the vertical movement wins.
                    if (abs(pan.x) > slop && abs(pan.x) > abs(pan.y)) {
                        if (!stayTapOnly) {
                            // A leftward finger (negative x) reveals the right side.
                            mode = if (pan.x < 0f) Side.RIGHT else Side.LEFT
                        }
                        if (mode == Side.LEFT && !hasLeft.value) {
                            claim = 3
                        } else {
                            // Consuming here keeps parents such as a scrolling list from acting on
                            // this drag.
                            change.consume()
                            claim = 2
                        }
                    } else if (abs(pan.y) > slop) {
                        claim = 3
                    }
                }
            }
            claim
        }
        if (phase == null) {
            // Held past the long-press timeout: fire the long-press action, then
            // swallow the rest of the gesture.
            haptics.last = SystemClock.uptimeMillis()
            haptics.feedback(HapticFeedbackConstants.LONG_PRESS)
            longPress.value()
            // Consumes every change until all pointers lift, so the release cannot register as a
            // tap anywhere.
            do {
                val event = awaitPointerEvent(pass)
                event.changes.forEach { it.consume() }
                val anyDown = event.changes.any { it.pressed }
            } while (anyDown)
        } else if (phase == 1) {
            // Quick tap: close an open row, otherwise a plain tap.
            if (stayTapOnly) {
                setOpen.value(Side.NONE)
            } else {
                tap.value()
            }
        } else if (phase == 2) {
            anim.value?.cancel()
            swipe.value()
            // Records how far the row was already open when the drag began (0 from rest);
            // fullSwipeArmed receives it.
            fullSwipeStart.value = if (stayTapOnly) abs(offset.floatValue) else 0f
            // The row may only travel towards the side being revealed.
            val minO = if (mode == Side.RIGHT) -width.intValue.toFloat() else 0f
            // With width 1000, RIGHT allows [-1000, 0] and LEFT allows [0, 1000].
            val maxO = if (mode == Side.LEFT) width.intValue.toFloat() else 0f
            // Adding the slop pan makes the row jump to the finger instead of lagging behind it by
            // the slop distance.
            var drag = offset.floatValue + pan.x
            // Never leave the full-swipe start latched if the gesture is cancelled.
            val armed = try {
                offset.floatValue = drag.coerceIn(minO, maxO)
                do {
                    val event = awaitPointerEvent(pass)
                    val ch = event.changes.firstOrNull { it.id == down.id }
                    // The loop ends when the tracked pointer lifts or vanishes from the event.
                    val moved = ch?.takeIf { it.pressed }
                    if (moved != null) {
                        drag += moved.positionChange().x
                        moved.consume()
                        offset.floatValue = drag.coerceIn(minO, maxO)
                    }
                } while (moved != null)
                // Distance moved towards the revealed side, positive for either mode.
                val traveled = if (mode == Side.RIGHT) -offset.floatValue else offset.floatValue
                val reveal = if (mode == Side.RIGHT) revealNow.value else revealLeftNow.value
                // The threshold is the larger of 55% of the width and the reveal plus the margin:
                // width 1000, reveal 200, margin 80 gives max(550, 280) = 550.
                fullSwipeArmed(traveled, max(width.intValue * 0.55f, reveal + fullMargin), fullSwipeStart.value)
            } finally {
                fullSwipeStart.value = null
            }
            val settleX = if (mode == Side.RIGHT) -offset.floatValue else offset.floatValue
            val revealEnd = if (mode == Side.RIGHT) revealNow.value else revealLeftNow.value
            if (armed) {
                setOpen.value(Side.NONE)
                anim.value?.cancel()
                // The committed row jumps straight back to rest with no animation.
                offset.floatValue = 0f
                // Reset both arm indicators after committing.
                scope.launch {
                    arm.snapTo(0f)
                    armLeft.snapTo(0f)
                }
                if (mode == Side.RIGHT) {
                    haptics.last = SystemClock.uptimeMillis()
                    haptics.feedback(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            HapticFeedbackConstants.CONFIRM
                        } else {
                            HapticFeedbackConstants.VIRTUAL_KEY
                        },
                    )
                    // A right commit always runs full; a left commit runs fullLeft and only gives
                    // haptic feedback if it returns true.
                    full.value()
                } else if (fullLeft.value()) {
                    haptics.last = SystemClock.uptimeMillis()
                    haptics.feedback(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            HapticFeedbackConstants.CONFIRM
                        } else {
                            HapticFeedbackConstants.VIRTUAL_KEY
                        },
                    )
                }
            } else if (settleX > revealEnd / 2f) {
                setOpen.value(mode)
                swipeRowAnimateTo(scope, anim, offset, if (mode == Side.RIGHT) -revealEnd else revealEnd)
            } else {
                // Under-committed: snap back to rest.
                setOpen.value(Side.NONE)
                swipeRowAnimateTo(scope, anim, offset, 0f)
            }
        }
        // Settle a stray offset unless a swipe handled it or another animation
        // already owns the row.
        if (phase != 2 && openNow.value == Side.NONE && offset.floatValue != 0f) {
            val running = anim.value
            if (running == null || !running.isActive) {
                swipeRowAnimateTo(scope, anim, offset, 0f)
            }
        }
    }
}
