/*
 * Drive a 0 to 1 animatable toward 1 when the mood matches (HAPPY or FLAT) and toward 0 otherwise.
 * The mood is read once per call, so a later change needs another call.
 */
package io.github.talvinor.contour.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State

suspend fun animateHappy(happy: Animatable<Float, AnimationVector1D>, mood: State<Mood>) {
    happy.animateTo(
        if (mood.value == Mood.HAPPY) 1f else 0f,
        tween(280),
    )
}

suspend fun animateFlat(happy: Animatable<Float, AnimationVector1D>, mood: State<Mood>) {
    happy.animateTo(
        if (mood.value == Mood.FLAT) 1f else 0f,
        tween(220),
    )
}
