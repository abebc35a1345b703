package io.github.talvinor.contour.ui.sheets

import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.tune.Param

/**
 * Sealed, so `when` over Sheet needs no else branch.
 */
sealed interface Sheet {
    /**
     * Data object: single instance, equality by type.
     */
    data object PlayBetaPreview : Sheet

    /** The edit sheet of profile [id]. */
    data class Edit(val id: String) : Sheet

    /** The sheet that types in [param]'s value. */
    data class Value(val param: Param) : Sheet

    /** The new-profile sheet. */
    data object New : Sheet

    /** The actions of band [index]. */
    data class BandActions(val index: Int) : Sheet

    /** Why a send failed. */
    data class SendFailure(val reason: UiText) : Sheet
}
