/*
 * Replays one of two composable calls from arguments held in untyped fields, chosen by kind. Kind
 * 0 rebuilds a ChoiceButton from a DacSetting, a nullable selected index and a click callback. Any
 * other kind rebuilds a BoxWithConstraints from a Modifier, an Alignment and a content lambda.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.ui.bridge.BoxWithConstraints

internal data class DacScreenComposableBlock(
    private val first: Any,
    private val second: Any?,
    private val third: Function<*>,
    private val changed: Int,
    private val kind: Byte,
) : (GapComposer, Int) -> Unit {
    override fun invoke(
        composer: GapComposer,
        flags: Int,
    ) {
        // The incoming flags are ignored. Only the stored changed mask, with its lowest bit set,
        // is passed on through updateChangedFlags.
        when (kind.toInt()) {
            0 -> {
                val setting = first as DacSetting
                // Only this branch accepts a null second. Each cast throws when a field does not
                // match its kind.
                val selected = second as Int?
                val onClick = third as () -> Unit
                ChoiceButton(
                    setting = setting,
                    selected = selected,
                    onClick = onClick,
                    composer = composer,
                    changed = updateChangedFlags(changed or 0x00000001),
                )
            }

            else -> {
                val modifier = first as Modifier
                val contentAlignment = second as Alignment
                val content = third as ComposableLambdaImpl
                BoxWithConstraints(
                    modifier = modifier,
                    contentAlignment = contentAlignment,
                    content = content,
                    composer = composer,
                    changed = updateChangedFlags(changed or 0x00000001),
                )
            }
        }
    }
}
