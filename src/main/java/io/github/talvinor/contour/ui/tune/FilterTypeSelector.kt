/*
 * Segment click handler that switches the model's filter type, and both classId branches behave
 * alike.
 */
package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.kit.Haptics

class FilterTypeSelector(
  private val active: Boolean,
  private val haptics: Haptics,
  private val model: AppModel,
  private val type: FilterType,
  private val classId: Byte) : Function0<Unit> {
  override fun invoke() {
    when (classId.toInt())
    {
      0 ->
      {
        // Selecting the already active type does nothing, with no haptic feedback and no setType
        // call, so repeated taps on it stay silent.
        if (!active) {
          haptics.segment()
          model.setType(type)
        }
      }
      else ->
      {
        if (!active) {
          haptics.segment()
          model.setType(type)
        }
      }
    }
  }
}
