package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.internal.toClipEntry
import androidx.compose.foundation.text.HandleState
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.getSelectedText

internal suspend fun copySelection(saving: Boolean, manager: TextFieldSelectionManager) {
    var text: AnnotatedString? = null
    if (!manager.value.selection.collapsed) {
        // The text is read before the collapse below, which would leave nothing selected.
        text = manager.value.getSelectedText()
        if (saving) {
            // While saving, the cursor moves to the end of the former selection and the handles
            // hide, yet the text is still copied.
            val offset = manager.value.selection.max
            val collapsed = TextFieldSelectionManager.createTextFieldValue(
                manager.value.annotatedString,
                TextRange(offset, offset),
            )
            manager.onValueChange(collapsed)
            manager.setHandleState(HandleState.None)
        }
    }
    text?.let { copied ->
        manager.clipboard?.setClip(copied.toClipEntry())
    }
}
