/*
 * A Boolean callback that marks the given profile as chosen in the model. Both id branches make
 * the same call and ignore the argument.
 */
package io.github.talvinor.contour.ui.library

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel

class LibraryChooseProfile(
    @JvmField val `model`: AppModel,
    @JvmField val `profile`: Profile,
    private val `$id`: Byte,
) : Function1<Boolean, Unit> {
  override fun invoke(p1: Boolean) {
    when (`$id`.toInt()) {
      0 -> {
          model.choose(profile.id, true)
          Unit
      }

      else -> {
          model.choose(profile.id, true)
          Unit
      }
    }
  }
}
