/*
 * Adapts SheetFrame to a two-argument composable lambda by casting the composer to GapComposer and
 * passing along the stored dismiss callback, flag, content and defaults.
 */
package io.github.talvinor.contour.ui.sheets

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.internal.ComposableLambdaImpl

internal class SheetFrameContent(
    val onDismiss: () -> Unit,
    val flag: Boolean,
    val content: ComposableLambdaImpl,
    val changed: Int,
    defaults: Int,
) : Function2<Any?, Any?, Any?> {
    val defaults: Byte = defaults.toByte()

    override fun invoke(composer: Any?, flags: Any?): Any? {
        val gapComposer = composer as GapComposer
        // changed is passed on with its lowest bit set.
        val updateChangedFlags = updateChangedFlags(changed or 1)
        SheetFrame(onDismiss, flag, content, gapComposer, updateChangedFlags, defaults.toInt())
        return Unit
    }
}
