/*
 * Sets a graphics layer's alpha and vertical slide from reveal progress: geo.progress is smoothed
 * over 0.55 to 0.95 and, when flag is non-zero, scaled by one minus the exit value.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.ui.graphics.ReusableGraphicsLayerScope

class LayerStyleLambda(
    private val geo: Geo,
    private val flag: Int,
    private val progress: Function0<Float>,
    private val exit: Function0<Float>,
    private val alpha: Float,
) : (Any?) -> Unit {

    override fun invoke(obj: Any?) {
        val graphicsLayerScope = obj as ReusableGraphicsLayerScope
        val pp = progress.invoke()
        val revealAlpha = geo.progress(pp)
        val alphaSmoothed = Geo.smooth(0.55f, 0.95f, revealAlpha)
        val holeAlpha = exit.invoke()
        val exitScale = if (flag == 0) 1.0f else 1.0f - holeAlpha
        val finalAlpha = alphaSmoothed * exitScale
        graphicsLayerScope.apply {
            alpha = this@LayerStyleLambda.alpha * finalAlpha
            // The offset shrinks as the layer shows: finalAlpha 0.25 with settle 40 gives 30, and
            // finalAlpha 1 gives 0.
            translationY = (1.0f - finalAlpha) * geo.settle
        }
    }
}
