/*
 * Composable content lambda that renders FamilyNotes for the captured controller, whatever classId
 * holds.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags

import io.github.talvinor.contour.usb.DeviceController

internal class FamilyNotesContent(
  private val controller: DeviceController,
  private val changed: Int,
  private val classId: Byte) : Function2<GapComposer, Int, Unit> {
  override fun invoke(p1: GapComposer, p2: Int) {
    when (classId.toInt())
    {
      // Bit 0x1 is forced into the captured changed flags before updateChangedFlags, and the
      // incoming p2 is ignored.
      0 -> FamilyNotes(controller, p1, updateChangedFlags(changed or 0x1))
      else -> FamilyNotes(controller, p1, updateChangedFlags(changed or 0x1))
    }
  }
}
