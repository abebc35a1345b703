/*
 * While saving but no longer sending, finishes the shown fill. With no device transfer active it
 * goes to 1 in 150 ms; otherwise it moves linearly toward 0.85 over the transfer's remaining time.
 */
package io.github.talvinor.contour.ui.tune

import android.os.SystemClock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

import io.github.talvinor.contour.usb.DeviceController

internal suspend fun holdEndFill(
    saving: Boolean,
    sending: Boolean,
    device: DeviceController,
    shown: Animatable<Float, AnimationVector1D>,
) {
    if (saving && !sending) {
        if (!device.transferActive) {
            if (shown.value < 1f) shown.animateTo(1f, tween(150))
        } else if (shown.value < 0.85f) {
            // The time left is at least 120 ms, e.g. 40 ms left, or an end already past, still
            // gives 120.
            val remaining = (device.transferEndMs - SystemClock.elapsedRealtime()).coerceAtLeast(120L)
            shown.animateTo(0.85f, tween(remaining.toInt(), easing = LinearEasing))
        }
    }
}
