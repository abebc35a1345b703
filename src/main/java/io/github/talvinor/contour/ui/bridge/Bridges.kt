package io.github.talvinor.contour.ui.bridge

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

// Library calls in their compiled form, as the hand-lowered files make them on the composer they hold.

/** material3's Text as compiled, as hand-lowered code calls it. */
object TextKt {
    /**
     * [text] with each argument a caller gives: the colour (a [Color], or 0 for none), [maxLines]
     * (0 for no limit), [softWrap] and the style; the sizes that callers leave at 0 stay unspecified.
     */
    @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST", "FunctionName")
    fun Text_Nvy7gAk(
        text: String, modifier: Modifier?, color: Any, fontSize: Long, fontStyle: Any?, letterSpacing: Long, textDecoration: Any?,
        lineHeight: Long, overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int, style: Any?,
        composer: Composer, changed: Int, changed1: Int, defaults: Int,
    ) {
        val shown = color as? Color ?: Color.Unspecified
        val content: @Composable () -> Unit = {
            Text(
                text, modifier ?: Modifier, shown, softWrap = softWrap, maxLines = if (maxLines > 0) maxLines else Int.MAX_VALUE,
                minLines = minLines.coerceAtLeast(1), style = style as? TextStyle ?: LocalTextStyle.current,
            )
        }
        (content as (Composer, Int) -> Unit)(composer, 1)
    }
}

/** foundation's BoxWithConstraints as compiled: [content] in a box of [modifier] that aligns it at [contentAlignment]. */
@Suppress("UNCHECKED_CAST")
internal fun BoxWithConstraints(modifier: Modifier, contentAlignment: Alignment, content: ComposableLambdaImpl, composer: Composer, changed: Int) {
    val box: @Composable () -> Unit = {
        androidx.compose.foundation.layout.BoxWithConstraints(modifier, contentAlignment, content = content as @Composable BoxWithConstraintsScope.() -> Unit)
    }
    (box as (Composer, Int) -> Unit)(composer, changed)
}
