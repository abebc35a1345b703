package io.github.talvinor.contour.ui.sheets

/**
 * Sealed, so `when` over Sheet needs no else branch.
 */
sealed interface Sheet {
    /**
     * Data object: single instance, equality by type.
     */
    data object PlayBetaPreview : Sheet
}
