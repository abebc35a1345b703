/*
 * Keeps every argument of one ContourApp call so that the call can be replayed later on any
 * composer. The classId only selects a branch, and both branches pass the same ten arguments in
 * the same order.
 */
package io.github.talvinor.contour.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Incoming
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.sheets.Sheet
import io.github.talvinor.contour.usb.DeviceController

// Recomposes ContourApp with the captured arguments, marking the call as forced.
class ContourAppComposable(
  private val model: AppModel,
  private val controller: DeviceController,
  private val sender: Sender,
  private val editor: DacEditor,
  private val index: Int,
  private val sheet: Sheet?,
  private val callback: () -> Unit,
  private val incoming: Incoming?,
  private val otherCallback: () -> Unit,
  private val overlay: (String, String) -> Unit,
  private val changedFlags: Int,
  private val classId: Byte
) : (Composer, Int) -> Unit {
  override fun invoke(composer: Composer, changed: Int) {
    val content: @Composable () -> Unit = {
      when (classId.toInt()) {
        0 -> ContourApp(model, controller, sender, editor, index, sheet, callback, incoming, otherCallback, overlay)
        else -> ContourApp(model, controller, sender, editor, index, sheet, callback, incoming, otherCallback, overlay)
      }
    }
    // A composable lambda compiles to (Composer, Int) -> Unit, so it can run on the given composer.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changedFlags or 1)
  }
}
