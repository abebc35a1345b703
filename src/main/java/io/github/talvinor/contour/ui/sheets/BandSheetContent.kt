/*
 * Adapts BandSheet to a two-argument composable lambda by casting the composer to GapComposer and
 * rendering the sheet for model, index and onDismiss. Both kind values make the same call.
 */
package io.github.talvinor.contour.ui.sheets

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import io.github.talvinor.contour.model.AppModel

internal class BandSheetContent(
    val model: AppModel,
    val index: Int,
    val onDismiss: () -> Unit,
    changed: Int,
    val kind: Byte,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, flags: Any?): Any? {
        val gapComposer = composer as GapComposer
        when (kind.toInt()) {
            0 -> BandSheet(model, index, onDismiss, gapComposer, updateChangedFlags(393))
            else -> BandSheet(model, index, onDismiss, gapComposer, updateChangedFlags(393))
        }
        return Unit
    }
}
