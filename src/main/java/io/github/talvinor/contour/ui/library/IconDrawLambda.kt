/*
 * Draws a vector icon centred in the draw area, growing from geo.hintSize to geo.iconSize and
 * shifting from colorFrom to colorTo as geo.travel advances. Its opacity multiplies a reveal
 * curve, an exit factor and the fixed alpha. The canvas is moved to the icon's corner for drawing
 * and moved back in finally, even when drawing throws.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.VectorPainter

class IconDrawLambda(
    private val progress: Function0<Float>,
    private val geo: Geo,
    private val flag: Int,
    private val colorFrom: Long,
    private val colorTo: Long,
    private val painter: VectorPainter,
    private val exit: Function0<Float>,
    private val alpha: Float,
) : (Any) -> Unit {
    override fun invoke(obj: Any) {
        val drawScope = obj as DrawScope
        val pp = progress.invoke()
        val hint = geo.hintSize
        val full = geo.iconSize
        val t = geo.travel(pp, flag)
        // Growth is linear: with hintSize 16, iconSize 24 and t 0.5 the icon is 20 square.
        val size = hint + (full - hint) * t
        val tAlpha = geo.travel(pp, flag)
        val revealAlpha = Geo.smooth(0.1f, 0.65f, tAlpha)
        val color = lerp(Color(colorFrom.toULong()), Color(colorTo.toULong()), revealAlpha)
        // For centring, an area 48 wide and an icon of 20 give an offset of 14.
        val offsetI = (drawScope.size.width - size) / 2.0f
        val offsetIRaw = drawScope.size.height
        val offsetJ = (offsetIRaw - size) / 2.0f
        drawScope.drawContext.transform.translate(offsetI, offsetJ)
        val shifted = Size(size, size)

        try {
            val progressAlpha = geo.progress(pp)
            val revealSmooth = Geo.smooth(0.02f, 0.2f, progressAlpha)
            val exitMul = exit.invoke()
            val exitScale = if (flag == 0) 1.0f else 1.0f - exitMul
            // A positive geo.gap shows the icon at full reveal at once; otherwise opacity follows
            // Geo.smooth of progress between 0.02 and 0.2, then is scaled by the exit factor and
            // alpha.
            val opacity = (if (geo.gap > 0.0f) 1.0f else revealSmooth) * exitScale * alpha
            val colorFilter = BlendModeColorFilter(color, BlendMode.SrcIn)
            with(painter) {
                drawScope.draw(shifted, opacity, colorFilter)
            }
        } finally {
            drawScope.drawContext.transform.translate(-offsetI, -offsetJ)
        }

    }
}
