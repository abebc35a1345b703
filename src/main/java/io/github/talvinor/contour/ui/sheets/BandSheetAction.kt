package io.github.talvinor.contour.ui.sheets

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel

class BandSheetAction(
    val model: AppModel,
    val index: Int,
    val onDone: () -> Unit,
    val kind: Byte,
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (kind.toInt()) {
            0 -> {
                // Kind 0 bypasses or restores band index of the current profile, not one chosen by id. The other kind deletes
                // band index. onDone runs after either.
                val update = { p: Profile -> p.copy(bands = p.bands.mapIndexed { i, b -> if (i == index) b.copy(enabled = !b.enabled) else b }) }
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
