/*
 * Shows the attached DAC's factory reset as a bottom sheet that redraws from controller.resetUi on
 * each composition, so the current state alone picks which texts and buttons appear. Confirming
 * calls controller.confirmReset, both restore buttons call controller.restoreAfterReset, and every
 * OK or cancel button, like an allowed dismissal, goes through the one close value. The sheet
 * keeps no state of its own.
 */
package io.github.talvinor.contour.ui.sheets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.native_.FiioReset
import io.github.talvinor.contour.model.AppModelLambda2
import io.github.talvinor.contour.ui.AppButton
import io.github.talvinor.contour.ui.CoreText
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.asString
import io.github.talvinor.contour.ui.pal
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.ResetUi

/**
 * The factory reset of the attached DAC: the confirmation, each step while it runs, what changed
 * against the copy taken before, and the report of writing that copy back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FactoryResetSheet(controller: DeviceController) {
    val ui = controller.resetUi
    val context = LocalContext.current
    // Built anew on each composition from the state as it stands then, so close always sees the
    // state the sheet is showing.
    val close = AppModelLambda2(ui, controller, 10)
    // A swipe down or a tap outside does nothing while a step runs or the copy is being written
    // back, so the sheet stays open through those states; in any other state it calls close.
    ModalBottomSheet({ if (ui !is ResetUi.Running && ui != ResetUi.Restoring) close() }, Modifier.testTag("reset_sheet"), containerColor = pal.surface) {
        Column(Modifier.fillMaxWidth().padding(20.dp).verticalScroll(rememberScrollState())) {
            Text(stringResource(R.string.reset_title), style = Type.rowName, color = pal.text)
            val line = Modifier.padding(vertical = 4.dp)
            when (ui) {
                // Idle draws the title alone, with no buttons.
                ResetUi.Idle -> Unit
                ResetUi.Confirm -> {
                    Text(CoreText.translate(context, FiioReset.ERASE_NOTE), line, color = pal.textDim)
                    // Confirm is the primary button; cancel goes through the same close as a
                    // dismissal.
                    AppButton(stringResource(R.string.reset_confirm), controller::confirmReset, Modifier.fillMaxWidth().testTag("reset_confirm"), primary = true)
                    AppButton(stringResource(android.R.string.cancel), { close() }, Modifier.fillMaxWidth().testTag("reset_cancel"))
                }
                is ResetUi.Running -> Text(
                    stringResource(
                        when (ui.step) {
                            // Each step maps to its own string; this when is used as a value and
                            // has no else, so a new Step value must get a line here.
                            ResetUi.Step.SEND -> R.string.reset_step_send
                            ResetUi.Step.WAIT -> R.string.reset_step_wait
                            ResetUi.Step.READ -> R.string.reset_step_read
                            ResetUi.Step.REPLUG -> R.string.reset_step_replug
                        },
                    ),
                    line.testTag("reset_step"), color = pal.text,
                )
                // Shares the reset_step tag with the running steps, so tests find the progress
                // line the same way in both states.
                ResetUi.Restoring -> Text(stringResource(R.string.reset_restoring), line.testTag("reset_step"), color = pal.text)
                is ResetUi.Result -> {
                    // Names the file of the copy taken before the reset.
                    Text(stringResource(R.string.reset_done, ui.fileName), line, color = pal.textDim)
                    ui.note?.let { Text(CoreText.translate(context, it), line, color = pal.textDim) }
                    // An empty change list writes one no-change line in place of the change rows;
                    // the restore button shows either way.
                    if (ui.changes.isEmpty()) Text(stringResource(R.string.reset_no_change), line, color = pal.text)
                    ui.changes.forEach { Text(CoreText.translateResetLine(context, it), line.testTag("reset_change"), color = pal.text) }
                    AppButton(stringResource(R.string.reset_restore), controller::restoreAfterReset, Modifier.fillMaxWidth().testTag("reset_restore"), primary = true)
                    AppButton(stringResource(R.string.action_ok), { close() }, Modifier.fillMaxWidth().testTag("reset_close"))
                }
                is ResetUi.Failed -> {
                    Text(ui.text.asString(), line.testTag("reset_failure"), color = pal.text)
                    // The kept copy's file name shows only when the failure has one, and restore
                    // is offered only when canRestore is set.
                    ui.fileName?.let { Text(stringResource(R.string.reset_copy_kept, it), line, color = pal.textDim) }
                    if (ui.canRestore) {
                        AppButton(stringResource(R.string.reset_restore), controller::restoreAfterReset, Modifier.fillMaxWidth().testTag("reset_restore"), primary = true)
                    }
                    AppButton(stringResource(R.string.action_ok), { close() }, Modifier.fillMaxWidth().testTag("reset_close"))
                }
                is ResetUi.Restored -> {
                    // Lists each line of the restore report under its own tag; OK is primary here,
                    // as it is the only button left.
                    ui.lines.forEach { Text(CoreText.translateResetLine(context, it), line.testTag("reset_restored_line"), color = pal.text) }
                    AppButton(stringResource(R.string.action_ok), { close() }, Modifier.fillMaxWidth().testTag("reset_close"), primary = true)
                }
            }
        }
    }
}
