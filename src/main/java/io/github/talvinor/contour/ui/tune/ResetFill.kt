/*
 * Snaps the fill to 0 unless saving, in which case the fill is left where it is.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun resetFill(saving: Boolean, fill: Animatable<Float, AnimationVector1D>) {
    if (!saving) fill.snapTo(0f)
}
