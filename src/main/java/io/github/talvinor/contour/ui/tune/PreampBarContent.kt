/*
 * Draws the preamp bar inside a BoxWithConstraints scope in one of three ways: a message for an
 * invalid equalizer, an animated fill that grows out from the middle, or a static fill that grows
 * from the left. In both bar modes the labels are drawn twice, once underneath in normal text
 * colors and once inside the filled box in contrasting colors, so text stays readable where the
 * fill covers it. Only the lower label layer gets a handler that calls onChange. Widths come from
 * the scope's maxWidth and maxHeight, so the layout follows whatever size the parent gives.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.times

import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.ui.Lift
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.lift

internal class PreampBarContent(
    private val eqValid: Boolean,
    private val animated: Boolean,
    private val fraction: Float,
    private val palette: Palette,
    private val onChange: (Int) -> Unit,
    private val shape: RoundedCornerShape,
    private val animatedFraction: State<Number>,
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // With an invalid equalizer no bar or labels are drawn, and the function returns early.
        if (!eqValid) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(R.string.tune_preamp_invalid_eq),
                    color = palette.textDim,
                    maxLines = 1,
                    style = Type.segment
                )
            }
            return
        }
        val align = Alignment.Start
        val labelsAlign = Alignment.TopStart
        val halfWidth = maxWidth / 2f
        val lift = Lift.RAISED
        if (animated) {
            // s is the animation progress read from the State; reading it during composition makes
            // this content recompose as the animation runs.
            val s = animatedFraction.value.toFloat()
            // Example with maxWidth 200 dp, fraction 0.4 and s 0.5: barX = 50 dp and fillW = 100 +
            // 0.5·0.4·100 = 120 dp; at s = 0 the fill starts at the centre and covers half the
            // width.
            val barX = (1f - s) * halfWidth
            val fillW = halfWidth + s * fraction * halfWidth
            val labels0: @Composable () -> Unit = {
                PreampLabels(palette.text, palette.text, tune@{ onChange(-1) }, null)
            }
            // Labels redrawn over the fill, clipped to its shape
            val labels1: @Composable BoxScope.() -> Unit = labels1@{
                // This label box spans the full bar width and is shifted left by barX, so the copy
                // inside the fill lines up with the labels underneath.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .wrapContentWidth(align)
                        .width(this@invoke.maxWidth)
                        .offset(x = -barX),
                    contentAlignment = labelsAlign
                ) {
                    PreampLabels(palette.onAccent, palette.onAccent, null, null)
                }
            }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                labels0()
                Box(
                    Modifier
                        .offset(x = barX)
                        .width(fillW)
                        .fillMaxHeight()
                        .lift(shape, lift)
                        .background(palette.accent, shape)
                        .clip(shape),
                    contentAlignment = Alignment.TopStart
                ) {
                    labels1()
                }
            }
            return
        }
        val thumbW = maxHeight
        // Static mode uses the bar height as the minimum thumb width; for example, maxWidth 300
        // dp, maxHeight 40 dp and fraction 0.5 give 40 + 260·0.5 = 170 dp, and fraction 0 leaves a
        // 40 dp thumb.
        val fillW2 = thumbW + (maxWidth - thumbW) * fraction
        val labels02: @Composable () -> Unit = { PreampLabels(palette.text, palette.textMute, null, tune@{ onChange(1) }) }
        // Labels redrawn over the fill, clipped to its shape
        val labels12: @Composable BoxScope.() -> Unit = labels12@{
            Box(
                Modifier
                    .fillMaxHeight()
                    .wrapContentWidth(align)
                    .width(this@invoke.maxWidth),
                contentAlignment = labelsAlign
            ) {
                PreampLabels(
                    palette.bg,
                    palette.bg.copy(alpha = 0.45f),
                    null,
                    null
                )
            }
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            labels02()
            // clip comes last so it bounds the full-width labels drawn inside, hiding the part
            // that lies outside the fill.
            Box(
                Modifier
                    .width(fillW2)
                    .fillMaxHeight()
                    .lift(shape, lift)
                    .background(palette.fill, shape)
                    .clip(shape),
                contentAlignment = Alignment.TopStart
            ) {
                labels12()
            }
        }
    }
}
