package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.model.AppModel

// Restart lambda shared by several call sites; kind picks the body: 0 and 1 TypeRow, any other PassTypeRow.
class TypeRowContent : (Composer, Int) -> Unit {
    val kind: Byte
    val model: AppModel
    val type: FilterType
    val enabled: Boolean
    val changedFlags: Int

    /** kind 0 or 1 shows TypeRow, any other PassTypeRow. */
    constructor(model: AppModel, type: FilterType, enabled: Boolean, changedFlags: Int, kind: Byte) :
        super() {
        this.kind = kind
        this.model = model
        this.type = type
        this.enabled = enabled
        this.changedFlags = changedFlags
    }

    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // The low bit of the caller's changed flags is set before they are normalised.
        val flags = updateChangedFlags(changedFlags or 0x1)
        when (kind.toInt()) {
            0 -> { TypeRow(model, type, enabled, composer, flags) }
            1 -> {
                TypeRow(model, type, enabled, composer, flags)
            }
            else -> {
                PassTypeRow(model, type, enabled, composer, flags)
            }
        }
    }
}
