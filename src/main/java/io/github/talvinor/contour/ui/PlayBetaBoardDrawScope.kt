/*
 * Draws a rotated rounded bar above two mirrored shapes that cross-fade from rounded rectangles to
 * stroked arcs as progress goes from 0 to 1, all shifted down by bounce. Sizes are fractions of
 * the canvas height, while the width only sets the horizontal center. Each translate, save and
 * restore is undone in a finally block, so the transform resets even if drawing throws.
 */
package io.github.talvinor.contour.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.min

private class PlayBetaBoardDrawScope(
	val bounce: Float,
	val angle: Float,
	val progress: Float,
	val wobble: Float,
	val stretch: Float,
	val color: Color
) : Function1<DrawScope, Unit> {
	override fun invoke(drawScope: DrawScope) {
		val h = drawScope.size.height
		val halfW = drawScope.size.width / 2.0f
		// The offset is 8% of the height per unit of bounce. For example, h = 200 and bounce = 0.5
		// give dy = 8.
		val dy = bounce * h * 0.08f
		drawScope.drawContext.transform.translate(0.0f, dy)
		try {
			val maW = 0.56f * h
			val maH = 0.085f * h
			// For h = 200 the bar is 112 by 17, with its top at 80 - 17 = 63 and its pivot at
			// 71.5.
			val maTop = h - 0.6f * h - maH
			val pivotY = maTop + maH / 2.0f
			val ctx = drawScope.drawContext
			val savedSize = ctx.size
			ctx.canvas.save()
			try {
				// Rotating about the bar's own center turns it in place without shifting it.
				ctx.transform.rotate(angle, Offset(halfW, pivotY))
				drawScope.drawRoundRect(
					color = color,
					topLeft = Offset(halfW - maW / 2.0f, maTop),
					size = Size(maW, maH),
					cornerRadius = CornerRadius(maH / 2.0f, maH / 2.0f)
				)
			} finally {
				ctx.canvas.restore()
				ctx.size = savedSize
			}
			val yCenter = h - 0.24f * h - 0.07f * h
			for (sign in listOf(-1.0f, 1.0f)) {
				val x = sign * h * 0.145f + halfW
				// Each part is skipped below 0.01, so progress 0 draws only the rectangles and
				// progress 1 draws only the arcs.
				val fill = 1.0f - progress
				if (fill > 0.01f) {
					val w = (wobble * 0.08f + 0.14f) * h
					val hh = (0.14f - 0.035f * wobble) * h * stretch
					drawScope.drawRoundRect(
						color = color.copy(alpha = fill),
						topLeft = Offset(x - w / 2.0f, yCenter - hh / 2.0f),
						size = Size(w, hh),
						cornerRadius = CornerRadius(min(w, hh) / 2.0f, min(w, hh) / 2.0f)
					)
				}
				if (progress > 0.01f) {
					val w = 0.245f * h
					val hh = 0.189f * h
					val left = x - w / 2.0f
					val top2 = yCenter - hh / 2.0f
					// The arc scales about its center from 0.8 at progress 0 up to 1.0 at progress
					// 1.
					val s = 0.2f * progress + 0.8f
					val pivot = Offset(x, yCenter)
					val ctx2 = drawScope.drawContext
					val savedSize2 = ctx2.size
					ctx2.canvas.save()
					try {
						ctx2.transform.scale(s, s, pivot)
						val path = Path()
						val yy = 13.0f * hh / 17.0f + top2
						path.moveTo(3.0f * w / 22.0f + left, yy)
						path.quadraticTo(11.0f * w / 22.0f + left, hh * 2.6f / 17.0f + top2, 19.0f * w / 22.0f + left, yy)
						drawScope.drawPath(
							path,
							color.copy(alpha = progress),
							style = Stroke(w * 4.6f / 22.0f, cap = StrokeCap.Round)
						)
					} finally {
						ctx2.canvas.restore()
						ctx2.size = savedSize2
					}
				}
			}
		} finally {
			drawScope.drawContext.transform.translate(-0.0f, -dy)
		}
	}
}
