package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags

import io.github.talvinor.contour.ui.kit.Scale

internal class ParamRowContent(
  private val param: Param,
  private val value: Double,
  private val enabled: Boolean,
  private val scale: Scale,
  private val onDone: (() -> Unit),
  private val selected: Boolean,
  private val onValue: ((Double) -> Unit),
  private val changed: Int) : Function2<GapComposer, Int, Unit> {
  override fun invoke(p1: GapComposer, p2: Int) {
    // Forces bit 0x1 into the captured changed flags before updateChangedFlags, then
    // passes every captured argument straight to ParamRow.
    ParamRow(param, value, enabled, scale, onDone, selected, onValue, p1, updateChangedFlags(changed or 0x1))
  }
}
