/*
 * Installs holdGesture as a pointer input handler and runs it once per gesture inside
 * awaitEachGesture. That loop waits for every pointer to lift before starting the next gesture, so
 * the early returns in holdGesture still leave the control ready for the next press. All
 * collaborators and state holders are passed through unchanged on every press.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.usb.DeviceController

import kotlinx.coroutines.CoroutineScope

internal class HoldGestureHandler(
    private val controller: DeviceController,
    private val eqBlockedNow: MutableState<Boolean>,
    private val haptics: Haptics,
    private val kindNow: MutableState<HoldKind>,
    private val scope: CoroutineScope,
    private val sender: Sender,
    private val profile: MutableState<Profile>,
    private val fill: Animatable<Float, AnimationVector1D>,
    private val details: MutableState<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            holdGesture(controller, eqBlockedNow, haptics, kindNow, scope, sender, profile, fill, details)
        }
    }
}
