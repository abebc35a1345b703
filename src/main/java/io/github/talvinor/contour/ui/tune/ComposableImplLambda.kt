/*
 * Stores a composable lambda, five arguments and the change flags of its first call, so that call
 * can be run again as a zero-argument composable.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags

/** Invokes a five-parameter [ComposableLambdaImpl] again when its scope recomposes. */
internal class ComposableImplLambda(
    private val r: ComposableLambdaImpl,
    private val p1: Any?,
    private val p2: Boolean,
    private val p3: Any?,
    private val p4: Any?,
    private val p5: Any?,
    private val changed: Int,
) : @Composable () -> Unit {
    /**
     * The composer is read when the call runs rather than stored, and or 1 sets the lowest change
     * bit so the rerun is not skipped.
     */
    @Composable override fun invoke() { r.invoke(p1, p2, p3, p4, p5, currentComposer, updateChangedFlags(changed) or 1) }
}
