/*
 * Applies the captured value to a band through param.set and returns its result, which may be
 * null.
 */
package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.core.Band

class BandParamSetter(
  private val param: Param,
  private val value: Double) : Function1<Band, Band?> {
  override fun invoke(p1: Band): Band? = param.set(p1, value)
}
