package io.github.talvinor.contour.ui.tune

import androidx.activity.result.contract.ActivityResultContracts.OpenDocument
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.text.style.ResolvedTextDirection
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.model.AppModel

// Restart lambda shared by several call sites; kind picks the body: 0 and 1 TypeRow, 2 PassTypeRow,
// anything else the text field selection handle.
class TuneScreenLambda44 : (Composer, Int) -> Unit {
    /**
     * Field types depend on the constructor. The band rows store AppModel and FilterType; the
     * selection handle stores ResolvedTextDirection and TextFieldSelectionManager. invoke casts by
     * kind.
     */
    val kind: Byte
    val changedItemTextTransformBlock: Any?
    val rid: Any?
    val alignment: Boolean
    val delta: Int

    /**
     * section must be 0, 1 or 2. Any other value reaches the else branch, whose casts expect the
     * other constructor's types.
     */
    constructor(model: AppModel, config: FilterType, profile: Boolean, zoom: Int, section: Byte) :
        super() {
        this.kind = section
        this.changedItemTextTransformBlock = model
        this.rid = config
        this.alignment = profile
        this.delta = zoom
    }

    constructor(
        boxWithConstraintsScope: Boolean,
        boxMeasurePolicy: ResolvedTextDirection,
        text: TextFieldSelectionManager,
        lineLimit: Int,
    ) :
        super() {
        this.kind = 3
        this.changedItemTextTransformBlock = boxMeasurePolicy
        this.rid = text
        this.alignment = boxWithConstraintsScope
        this.delta = lineLimit
    }

    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // delta holds the caller's changed flags; the low bit is set before they are normalised.
        val flags = Updater.updateChangedFlags(delta or 0x1)
        when (kind.toInt()) {
            0 -> { TypeRow(changedItemTextTransformBlock as AppModel, rid as FilterType, alignment, composer, flags) }
                1 -> {
                    TypeRow(changedItemTextTransformBlock as AppModel, rid as FilterType, alignment, composer, flags)
                }
                2 -> {
                    PassTypeRow(changedItemTextTransformBlock as AppModel, rid as FilterType, alignment, composer, flags)
                }
                else -> {
                    OpenDocument.TextFieldSelectionHandle(
                        alignment,
                        changedItemTextTransformBlock as ResolvedTextDirection,
                        rid as TextFieldSelectionManager,
                        composer,
                        flags,
                    )
                }
        }
    }
}
