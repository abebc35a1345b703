/*
 * Handles one press on the hold control. The down is consumed, then the press is rejected with a
 * haptic if EQ is blocked, or if the controller is busy and the kind is not SAVING. Some kinds
 * only connect on release or end at once. The rest start a fill animation and race a 720 ms
 * deadline. Letting go or moving first settles the fill and may open details. Outlasting the
 * deadline confirms with haptics and, if the destination slot is unchanged, sends the current
 * profile.
 */
package io.github.talvinor.contour.ui.tune

import android.os.SystemClock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.usb.DeviceController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.holdGesture(
    controller: DeviceController,
    eqBlockedNow: MutableState<Boolean>,
    haptics: Haptics,
    kindNow: MutableState<HoldKind>,
    scope: CoroutineScope,
    sender: Sender,
    profile: MutableState<Profile>,
    fill: Animatable<Float, AnimationVector1D>,
    details: MutableState<() -> Unit>,
) {
    val down = awaitFirstDown()
    // Captured at the down so the send step can check that the destination stayed the same for the
    // whole hold.
    val slot = controller.destinationSlot()
    down.consume()
    if (eqBlockedNow.value) {
        haptics.reject()
        return
    }
    val kindAtDown = kindNow.value
    if (controller.busy && kindAtDown != HoldKind.SAVING) {
        haptics.reject()
        return
    }
    // These kinds take no hold: once the pointer is up, try to connect.
    when (kindAtDown.ordinal) {
        0, 2, 5 -> {
            if (waitUp() && !controller.connect()) haptics.reject()
            return
        }
        // Ordinal 1 ends the gesture with no haptic and no fill, though the down was already
        // consumed.
        1 -> return
    }
    val failedAtRest = kindAtDown == HoldKind.FAILED
    val fillJob = scope.launch { sendFillAnimation(fill, haptics) }
    try {
        // A fixed deadline decides the hold, independent of the fill animation.
        val held = withTimeoutOrNull(720L) { awaitMoveOrUp(down) }
        if (held != null) {
            // Read before the fill job is cancelled, e.g. a quick tap that lifts at fill 0.2
            // counts, while 0.5 does not.
            val drySweep = fill.value < 0.3f
            fillJob.cancel()
            scope.launch { completeFill(fill) }
            // Details open only when all three hold: a dry sweep, a FAILED kind at the down, and a
            // true result from awaitMoveOrUp.
            if (drySweep && failedAtRest && held) details.value()
        } else {
            fillJob.cancel()
            haptics.last = SystemClock.uptimeMillis()
            if (haptics.primitives) haptics.primitive(1f, 1) else haptics.feedback(1)
            // Send only if the destination did not change during the hold.
            if (slot == controller.destinationSlot()) {
                val target = profile.value
                val id = target.id
                when {
                    // A busy sender turns the send into a recorded failure for this profile id
                    // instead of starting a second one.
                    sender.busy -> sender.fail(id, refused(R.string.reason_dac_busy, "DAC BUSY"))
                    else -> {
                        // Marks the profile as sending from zero progress and clears any earlier
                        // failure before handing off to leaveAb.
                        sender.sendingId = id
                        sender.sendProgress = 0f
                        sender.failedId = null
                        sender.leaveAb(ReleaseAction(sender, target))
                    }
                }
            } else haptics.reject()
            // With saving passed as false, this always snaps the fill back to 0.
            scope.launch { resetFill(false, fill) }
            waitUp()
        }
    } catch (e: Throwable) {
        // Any throwable, cancellation included, stops the fill and aborts it in the outer scope
        // before it is rethrown.
        fillJob.cancel()
        scope.launch { abortFill(fill) }
        throw e
    }
    fillJob.cancel()
}
