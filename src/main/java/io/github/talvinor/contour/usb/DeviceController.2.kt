package io.github.talvinor.contour.usb

import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.native_.WalkPlayProfile
import io.github.talvinor.contour.core.native_.WalkPlayResetBackup
import io.github.talvinor.contour.core.native_.WalkPlayResetFlow
import io.github.talvinor.contour.core.native_.WalkPlaySettings
import io.github.talvinor.contour.ui.UiText
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class DeviceController {

    /**
     * Backs up the Walk Play settings, sends the factory reset, waits for the
     * DAC to come back and reports what changed against the backup.
     */
    fun confirmWalkPlayReset(
        profile: WalkPlayProfile,
        flow: WalkPlayResetFlow
    ) {
        scope.launch {
            // Set only after this call took the DAC, so a refusal below never clears a busy state
            // that another operation owns.
            var busy = false
            try {
                try {
                    if (!takeDacForReset()) {
                        throw AppFailure(
                            UiText.Res(R.string.reset_failure_busy_nothing_sent),
                            "Contour is still working on the DAC. Nothing was sent."
                        )
                    }

                    val dac = findDac()
                    if (dac == null) {
                        throw AppFailure(
                            UiText.Res(R.string.reset_failure_no_dac),
                            "NO DAC. Nothing was sent."
                        )
                    }
                    if (!manager.hasPermission(dac.usb)) {
                        throw AppFailure(
                            UiText.Res(R.string.reset_failure_no_permission),
                            "NO PERMISSION. Nothing was sent."
                        )
                    }

                    setBusy(true)
                    busy = true

                    // Copy of the current settings, taken before anything is sent.
                    val before = client.readResetBackup(dac)
                    // Written to a file before the reset is sent, so the copy survives if the DAC
                    // never reads back.
                    resetFile = saveWalkPlayResetBackup(profile, before)
                    flow.begin(before)
                    setResetUi(ResetUi.Running(ResetUi.Step.SEND))

                    val ticket = flow.confirm()

                    val sent = client.walkPlayFactoryReset(dac, ticket)
                    flow.sent()
                    UsbLog.line(
                        "reset: ${sent.steps} frame(s) sent" +
                            (sent.note?.let { ", $it" } ?: "")
                    )

                    // Give the DAC time to reboot before looking for it again.
                    setResetUi(ResetUi.Running(ResetUi.Step.WAIT))
                    delay(3000L)

                    // Up to three tries to see the DAC again and read it back.
                    var after: WalkPlayResetBackup? = null
                    var readError: String? = null
                    var attempt = 0
                    // The first wait allows 60 s for the reboot and later ones 30 s, so with three
                    // tries the waits add up to at most 120 s, plus 2 s after each failed read. A
                    // try where the DAC does not show up still counts.
                    while (attempt < 3 && after == null) {
                        val timeoutMs =
                            if (attempt == 0) 60000L
                            else 30000L
                        val back = awaitDacBack(timeoutMs)
                        if (back != null) {
                            setResetUi(ResetUi.Running(ResetUi.Step.READ))
                            try {
                                after = client.readResetBackup(back)
                            } catch (e: Exception) {
                                // Rethrown so cancelling the scope ends the reset instead of
                                // counting as a failed read.
                                if (e is CancellationException) throw e
                                readError = e.message
                                UsbLog.line("reset: read after the reset failed: ${e.message}")
                                delay(2000L)
                            }
                        }
                        attempt++
                    }
                    if (after == null) {
                        throw AppFailure(
                            UiText.Res(R.string.reset_failure_read_after),
                            "The DAC could not be read after the reset (" +
                                (readError ?: "it did not come back") + ")."
                        )
                    }

                    val settings = WalkPlaySettings.of(profile)
                    val changes = flow.compared(
                        after,
                        { settings.contains(it) },
                        { settingLabel(settings, it) }
                    )
                    UsbLog.line("reset: ${changes.size} change(s) against the copy")
                    setResetUi(
                        ResetUi.Result(changes, sent.note, requireNotNull(resetFile).name)
                    )
                } catch (e: Exception) {
                    // Cancellation is passed on rather than shown as a failed reset.
                    if (e is CancellationException) throw e
                    UsbLog.line("reset failed: ${e.message}")
                    // Failures before the flow reaches PERFORMING mean nothing was sent. The last
                    // flag also needs a backup held by the flow.
                    val performing = flow.step >= WalkPlayResetFlow.Step.PERFORMING
                    setResetUi(
                        ResetUi.Failed(
                            FailureText.of(e),
                            resetFile?.name,
                            performing,
                            performing && flow.backup != null
                        )
                    )
                }
            } finally {
                if (busy) setBusy(false)
            }
            // Once the reset was sent, the state shown for the DAC is stale.
            if (flow.step >= WalkPlayResetFlow.Step.PERFORMING) {
                reloadAfterReset()
            }
        }
    }
}
