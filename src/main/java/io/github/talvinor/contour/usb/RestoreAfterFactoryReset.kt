/*
 * Both functions restore a DAC after a factory reset, one per device family. Each waits for a
 * handle, claims the DAC, sets the busy flag, runs its family's restore action through
 * client.withDevice, and then publishes a Restored or Failed screen. Only the FiiO path also
 * demands a replug when resetReplugged is false. Cancellation is rethrown. Any other exception
 * becomes a Failed screen, and after either outcome reloadAfterReset runs.
 */
package io.github.talvinor.contour.usb

import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.core.native_.FiioResetFlow
import io.github.talvinor.contour.core.native_.WalkPlayResetBackup
import io.github.talvinor.contour.core.native_.WalkPlayResetFlow
import io.github.talvinor.contour.ui.UiText

import java.util.concurrent.CancellationException

/**
 * Give the DAC back its settings after a factory reset: wait for the
 * hardware to come back, then send the copy taken before the wipe.
 * On failure the copy is kept and the error screen points to [file].
 */

internal suspend fun DeviceController.restoreFiioAfterReset(
    backup: FiioResetBackup,
    flow: FiioResetFlow,
    file: String,
) {
    // This is set only after setBusy(true), so the finally block clears the busy flag only when
    // this call set it. A failure before the claim leaves the flag as it was.
    var owned = false
    try {
        // The DAC has to be unplugged and plugged back in unless that already happened.
        if (!resetReplugged) {
            setResetUi(ResetUi.Running(ResetUi.Step.REPLUG))
            // A null from awaitReplug means no replug happened, which fails the restore before any
            // DAC access.
            awaitReplug() ?: throw AppFailure(
                UiText.Res(R.string.reset_failure_not_replugged_kept, emptyList()),
                "The DAC was not unplugged and plugged back in; the copy is kept.")
            setResetUi(ResetUi.Restoring)
        }

        val handle = awaitDacBack(60_000L) ?: throw AppFailure(
            UiText.Res(R.string.reset_failure_not_connected_kept, emptyList()),
            "The DAC is not connected; the copy is kept.")
        if (!takeDacForReset()) throw AppFailure(
            UiText.Res(R.string.reset_failure_busy_kept, emptyList()),
            "Contour is still working on the DAC; the copy is kept.")
        setBusy(true)
        owned = true

        val result = client.withDevice(handle, fiioRestoreAction(client, handle, backup))
        // The flow advances only from COMPARED. At any other step, the flow is left as it is.
        if (flow.step == FiioResetFlow.Step.COMPARED) flow.restored()

        UsbLog.line("reset: restore ${if (result.ok) "OK" else "NOT FULLY READ BACK"}")
        // A restore that does not fully read back still ends here as Restored with ok false, not
        // as Failed.
        setResetUi(ResetUi.Restored(result.lines, result.ok))
    } catch (e: CancellationException) {
        // Rethrowing exits before reloadAfterReset, so a cancelled restore does not reload.
        throw e
    } catch (e: Exception) {
        UsbLog.line("restore failed: ${e.message}")
        setResetUi(ResetUi.Failed(FailureText.of(e), file, true, true))
    } finally {
        if (owned) setBusy(false)
    }
    reloadAfterReset()
}

/**
 * This follows the FiiO sequence without the replug wait and goes straight to awaiting the DAC.
 */
internal suspend fun DeviceController.restoreWalkPlayAfterReset(
    backup: WalkPlayResetBackup,
    flow: WalkPlayResetFlow,
    file: String,
) {
    var owned = false
    try {
        val handle = awaitDacBack(60_000L) ?: throw AppFailure(
            UiText.Res(R.string.reset_failure_not_connected_kept, emptyList()),
            "The DAC is not connected; the copy is kept.")
        if (!takeDacForReset()) throw AppFailure(
            UiText.Res(R.string.reset_failure_busy_kept, emptyList()),
            "Contour is still working on the DAC; the copy is kept.")
        setBusy(true)
        owned = true
        val result = client.withDevice(handle, walkPlayRestoreAction(client, handle, backup))
        if (flow.step == WalkPlayResetFlow.Step.COMPARED) flow.restored()
        UsbLog.line("reset: restore ${if (result.ok) "OK" else "NOT FULLY READ BACK"}")
        setResetUi(ResetUi.Restored(result.lines, result.ok))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        UsbLog.line("restore failed: ${e.message}")
        setResetUi(ResetUi.Failed(FailureText.of(e), file, true, true))
    } finally {
        if (owned) setBusy(false)
    }
    reloadAfterReset()
}
