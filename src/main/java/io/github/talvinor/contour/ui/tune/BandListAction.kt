/*
 * Haptic-tapping handler for the band list: classId 0 adds a band at 0.0 with a null second
 * argument, and any other classId deletes the selected band.
 */
package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.kit.Haptics

class BandListAction(
  private val haptics: Haptics,
  private val model: AppModel,
  private val classId: Byte) : Function0<Unit> {
  override fun invoke() {
    when (classId.toInt())
    {
      0 ->
      {
        haptics.tap()
        model.addBand(0.0, null)
      }
      else ->
      {
        haptics.tap()
        model.deleteBand(model.selectedBand)
      }
    }
  }
}
