/*
 * Text-field callback that stores slotName of the typed text and the slot into the shared state.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.MutableState

class SlotNameSetter(
  private val slot: Byte,
  private val state: MutableState<String>) : Function1<String, Unit> {
  override fun invoke(p1: String) {
    state.value = slotName(p1, slot)
  }
}
