package io.github.talvinor.contour.ui.sheets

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
}
