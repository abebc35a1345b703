package io.github.talvinor.contour.ui

import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.sheets.Sheet

/** The edit-sheet openers shared by the tune screens. */
class TuneActions(
    val sender: Sender,
    val sheetDelegate: MutableState<Sheet?>,
) {
    /** Opens the edit sheet for [key]; the flag the caller passes is not used. */
    fun edit(key: String): (Boolean) -> Unit = { _ -> sheetDelegate.value = Sheet.Edit(key) }
}
