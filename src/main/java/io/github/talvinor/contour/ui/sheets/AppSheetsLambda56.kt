package io.github.talvinor.contour.ui.sheets

import androidx.compose.ui.focus.`FocusOwnerImpl$$ExternalSyntheticLambda0`
import io.github.talvinor.contour.model.AppModel

class AppSheetsLambda56(
    val model: AppModel,
    val index: Int,
    val onDone: () -> Unit,
    val kind: Byte,
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (kind.toInt()) {
            0 -> {
                // Kind 0 edits the current profile, not one chosen by id. The other kind deletes
                // band index. onDone runs after either.
                val update = `FocusOwnerImpl$$ExternalSyntheticLambda0`(index, 9)
                model.update(model.currentId, update)
                onDone()
            }
            else -> {
                model.deleteBand(index)
                onDone()
            }
        }
        return Unit
    }
}
