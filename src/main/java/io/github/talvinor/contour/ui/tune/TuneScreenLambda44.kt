package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.model.AppModel

// Restart lambda shared by several call sites; kind picks the body: 0 and 1 TypeRow, any other PassTypeRow.
class TuneScreenLambda44 : (Composer, Int) -> Unit {
    /** The band rows store AppModel and FilterType; invoke casts by kind. */
    val kind: Byte
    val changedItemTextTransformBlock: Any?
    val rid: Any?
    val alignment: Boolean
    val delta: Int

    /** section 0 or 1 shows TypeRow, any other PassTypeRow. */
    constructor(model: AppModel, config: FilterType, profile: Boolean, zoom: Int, section: Byte) :
        super() {
        this.kind = section
        this.changedItemTextTransformBlock = model
        this.rid = config
        this.alignment = profile
        this.delta = zoom
    }

    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // delta holds the caller's changed flags; the low bit is set before they are normalised.
        val flags = updateChangedFlags(delta or 0x1)
        when (kind.toInt()) {
            0 -> { TypeRow(changedItemTextTransformBlock as AppModel, rid as FilterType, alignment, composer, flags) }
                1 -> {
                    TypeRow(changedItemTextTransformBlock as AppModel, rid as FilterType, alignment, composer, flags)
                }
                else -> {
                    PassTypeRow(changedItemTextTransformBlock as AppModel, rid as FilterType, alignment, composer, flags)
                }
        }
    }
}
