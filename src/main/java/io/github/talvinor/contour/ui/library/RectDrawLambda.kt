/*
 * Fills the whole draw area with one colour whose alpha is geo.progress smoothed over 0.05 to
 * 0.55, times the exit factor and alpha.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

class RectDrawLambda(
    private val color: Long,
    private val geo: Geo,
    private val flag: Int,
    private val progress: Function0<Float>,
    private val exit: Function0<Float>,
    private val alpha: Float,
) : (Any) -> Unit {
    override fun invoke(obj: Any) {
        val drawScope = obj as DrawScope
        val pp = progress.invoke()
        val alphaRect = geo.progress(pp)
        val revealAlpha = Geo.smooth(0.05f, 0.55f, alphaRect)
        val holeExit = exit.invoke()
        // Flag 0 ignores the exit value; otherwise an exit of 0.3 leaves 0.7 of the alpha.
        val exitScale = if (flag == 0) 1.0f else 1.0f - holeExit
        val rectAlpha = revealAlpha * exitScale * alpha
        drawScope.drawRect(Color(color.toULong()), alpha = rectAlpha)
    }
}
