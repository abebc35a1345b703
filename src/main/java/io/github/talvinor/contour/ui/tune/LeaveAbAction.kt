package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender

class LeaveAbAction(
  private val sender: Sender,
  private val model: AppModel,
  private val classId: Byte) : Function0<Unit> {
  override fun invoke() {
    // classId 0 passes 1 to AbLeaveHandler; any other value passes 0.
    when (classId)
    {
      0 -> sender.leaveAb(AbLeaveHandler(model, 1))
      else -> sender.leaveAb(AbLeaveHandler(model, 0))
    }
  }
}
