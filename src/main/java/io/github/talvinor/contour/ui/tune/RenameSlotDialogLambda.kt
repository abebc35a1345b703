/*
 * Binds the slot name, prompt, slot and both callbacks so RenameSlotDialog is shown by calling
 * this object; it has an operator invoke but implements no function type.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable

/** Composable content that shows [RenameSlotDialog]. */
class RenameSlotDialogLambda(
    private val slotName: String,
    private val prompt: String,
    private val slot: Byte,
    private val onConfirm: () -> Unit,
    private val onDismiss: (String) -> Unit,
) {
    @Composable operator fun invoke() {
        RenameSlotDialog(slotName, prompt, slot, onConfirm, onDismiss)
    }
  }
