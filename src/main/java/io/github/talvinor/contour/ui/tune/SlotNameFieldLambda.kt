/*
 * Draws a rounded, full-width, single-line text field that shows the value of a shared
 * MutableState and hands each edit to a SlotNameSetter built from the slot and that same state.
 * Its label comes from RenameFieldLabel for the slot, the keyboard shows a Done action, and the
 * test tag slot_name lets UI tests find the field.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.currentComposer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/** Single-line text field for editing a slot name. */
class SlotNameFieldLambda(
    private val name: MutableState<String>,
    private val slot: Byte,
) {
    /**
     * Reading name.value during composition makes this field recompose whenever the shared state
     * changes.
     */
    @Composable operator fun invoke() {
        // The change action is remembered per slot, so another slot gets a new action.
        OutlinedTextField(
            value = name.value,
            onValueChange = remember(slot) { SlotNameSetter(slot, name) },
            label = { RenameFieldLabel(slot).invoke(currentComposer as GapComposer, 0) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.fillMaxWidth().testTag("slot_name"),
        )
    }
}
