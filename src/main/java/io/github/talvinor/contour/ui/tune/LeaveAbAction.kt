package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender

class LeaveAbAction(
  private val sender: Sender,
  private val model: AppModel,
  private val classId: Byte) : Function0<Unit> {
  override fun invoke() {
    // classId 0 redoes once the A/B is left; any other value undoes.
    when (classId.toInt())
    {
      0 -> sender.leaveAb(TuneHistoryRedoAction(model))
      else -> sender.leaveAb(TuneHistoryUndoAction(model))
    }
  }
}
