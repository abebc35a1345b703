/*
 * Composable label lambda that shows the rename-field string formatted with the slot number, and
 * skips itself when the composer allows it.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.GapComposer

import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.compat.stringResource
import io.github.talvinor.contour.ui.bridge.TextKt.Text_Nvy7gAk

internal class RenameFieldLabel(
  private val slot: Byte) : Function2<GapComposer, Int, Unit> {
  override fun invoke(p1: GapComposer, p2: Int) {
    // The body runs when p2 and 0x3 differ from 0x2, and otherwise skipToGroupEnd skips the group.
    if (p1.shouldExecute(p2 and 0x3 != 0x2, p2 and 0x1))
    {
      Text_Nvy7gAk(stringResource(R.string.tune_rename_field_label, arrayOf<Any>(slot.toInt()), p1), null, 0L, 0L,
          null, 0L, null, 0L, 0, false, 0, 0, null, p1, 0, 0, 262142)
    }
    else
    {
      p1.skipToGroupEnd()
    }
  }
}
