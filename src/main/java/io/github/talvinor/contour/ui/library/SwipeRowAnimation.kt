package io.github.talvinor.contour.ui.library

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Springs a row's [offset] to [target] in [scope]; the running spring is in [anim] and a new one replaces it. */
internal fun swipeRowAnimateTo(scope: CoroutineScope, anim: MutableState<Job?>, offset: MutableFloatState, target: Float) {
    anim.value?.cancel()
    anim.value = scope.launch {
        animate(offset.floatValue, target, animationSpec = spring()) { value, _ -> offset.floatValue = value }
    }
}
