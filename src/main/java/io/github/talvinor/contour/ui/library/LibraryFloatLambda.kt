/*
 * Reads a float Animatable's current value each time it is called. Both classId branches return
 * the same value.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

class LibraryFloatLambda(val animatable: Animatable<Float, AnimationVector1D>,
    val classId: Byte):  Function0<Float> {
    override fun invoke(): Float = when (classId.toInt()) {
        0 -> animatable.value
        else -> animatable.value
    }
}
