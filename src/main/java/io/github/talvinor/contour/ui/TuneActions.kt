package io.github.talvinor.contour.ui

import io.github.talvinor.contour.ui.tune.Param
import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.sheets.Sheet

/** The edit-sheet openers shared by the tune screens. */
class TuneActions(
    val sender: Sender,
    val sheetDelegate: MutableState<Sheet?>,
) {
    /** Opens the sheet that types in [param]. */
    fun openValue(param: Param) {
        sheetDelegate.value = Sheet.Value(param)
    }

    /** Opens the actions of band [index]. */
    fun openBand(index: Int) {
        sheetDelegate.value = Sheet.BandActions(index)
    }

    /** Opens the edit sheet for [key]; the flag the caller passes is not used. */
    fun edit(key: String): (Boolean) -> Unit = { _ -> sheetDelegate.value = Sheet.Edit(key) }
}
