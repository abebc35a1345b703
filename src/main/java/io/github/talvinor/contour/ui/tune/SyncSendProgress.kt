/*
 * While saving and sending, animates the shown fill forward to the sender's progress in 150 ms;
 * progress at or below the shown value is ignored.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

import io.github.talvinor.contour.model.Sender

internal suspend fun syncSendProgress(
    saving: Boolean,
    sending: Boolean,
    sender: Sender,
    shown: Animatable<Float, AnimationVector1D>,
) {
    if (saving && sending && sender.sendProgress > shown.value) {
        shown.animateTo(sender.sendProgress, tween(150))
    }
}
