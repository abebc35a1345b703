/*
 * Suspending board effects: one turns a happy mood calm, then blinks an eye-open animatable while
 * calm until its coroutine is cancelled; the other fades an animatable and then drops a shown
 * graph notice from the model.
 */
package io.github.talvinor.contour.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.github.talvinor.contour.model.AppModel
import kotlin.random.Random
import kotlinx.coroutines.delay

// Settles a happy mood back to calm, then blinks at random intervals whenever calm.
suspend fun calmBlinkLoop(
    open: Animatable<Float, AnimationVector1D>,
    mood: MutableState<Mood>,
    leaving: State<Boolean>
) {
    delay(1400)
    // Skipped while leaving, so the mood stays as it is.
    if (!leaving.value && mood.value == Mood.HAPPY) mood.value = Mood.CALM
    delay(Random.nextLong(1900, 5200))
    while (true) {
        if (mood.value == Mood.CALM) {
            // The blink only dips to 0.08 rather than fully shutting, then reopens.
            open.animateTo(0.08f, tween(90))
            open.animateTo(1f, tween(140))
        }
        delay(Random.nextLong(1900, 5200))
    }
}

suspend fun removeGraphNoticeLater(
    open: Animatable<Float, AnimationVector1D>,
    model: AppModel,
    notice: Pair<UiText, Long>
) {
    delay(1500)
    open.animateTo(
        0f,
        tween(450),
    )
    // The identity check keeps any newer notice set during the fade.
    if (model.graphNotice === notice) model.graphNotice = null
}
