/*
 * A no-argument action that asks the sender to leave, handing it a callback that chooses this
 * profile in the model.
 */
package io.github.talvinor.contour.ui.library

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender

class LibraryLeaveAction(
    @JvmField val sender: Sender,
    @JvmField val `model`: AppModel,
    @JvmField val `profile`: Profile,
    private val `$id`: Byte,
) : Function0<Unit> {
  override fun invoke() {
    when (`$id`.toInt()) {
      0 -> {
          // Ids 0 and 1 differ only in the id passed on, which LibraryChooseProfile treats the
          // same.
          sender.leaveAb(LibraryChooseProfile(model, profile, 0))
          Unit
      }

      else -> {
          sender.leaveAb(LibraryChooseProfile(model, profile, 1))
          Unit
      }
    }
  }
}
