package io.github.talvinor.contour.usb

import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.core.native_.FiioResetFlow
import io.github.talvinor.contour.ui.UiText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * Resets the DAC's settings to FiiO's defaults. A copy of the current settings is saved first,
 * the reset frame is sent, the DAC must be unplugged and plugged back in, and it is then read
 * again to show what changed against the copy.
 */

suspend fun DeviceController.confirmFactoryReset(config: FiioConfig, flow: FiioResetFlow, target: DeviceTarget) {
	var shown = false
	try {
		if (!takeDacForReset()) throw AppFailure(UiText.Res(R.string.reset_failure_busy_nothing_sent), "Contour is still working on the DAC. Nothing was sent.")
		val dac = findDac() ?: throw AppFailure(UiText.Res(R.string.reset_failure_no_dac), "NO DAC. Nothing was sent.")
		val usb = dac.usb
		if (!manager.hasPermission(usb)) throw AppFailure(UiText.Res(R.string.reset_failure_no_permission), "NO PERMISSION. Nothing was sent.")
		setBusy(true)
		// Set only after setBusy(true), so the finally block never clears a busy state this call
		// did not set.
		shown = true

		// Keep a copy of the current settings before anything is sent.
		val startedAt = System.currentTimeMillis()
		val snap = client.withDevice(dac) { connection -> client.readResetBackup(connection, dac, startedAt) }
		resetFile = saveResetBackup(config, snap)

		flow.begin(snap)
		setResetUi(ResetUi.Running(ResetUi.Step.SEND))
		val ticket = flow.confirm()

		// Mark the detach and attach counts now, so only a replug after the send counts.
		resetReplugged = false
		replugMarkDetaches = dacDetaches
		replugMarkAttaches = dacAttaches
		val sent = client.factoryReset(dac, ticket)
		flow.sent()
		UsbLog.line("reset: frame sent" + (if (sent.note != null) ", ${sent.note}" else ""))
		setResetUi(ResetUi.Running(ResetUi.Step.REPLUG))

		val replugged = awaitReplug()
		if (replugged == null) {
			throw AppFailure(UiText.Res(R.string.reset_failure_not_replugged), "The DAC was not unplugged and plugged back in.")
		}
		setResetUi(ResetUi.Running(ResetUi.Step.WAIT))

		// Then read it back for the comparison, up to three tries.
		delay(3000)
		var after: FiioResetBackup? = null
		var readError: String? = null
		repeat(3) { try_ ->
			if (after != null) return@repeat
			// The first try waits up to 60 s and later ones 30 s, so at most 120 s is spent
			// waiting for the DAC.
			val attached = awaitDacBack(if (try_ == 0) 60_000L else 30_000L)
			if (attached != null) {
				setResetUi(ResetUi.Running(ResetUi.Step.READ))
				try {
					val readAt = System.currentTimeMillis()
					after = client.withDevice(attached) { connection -> client.readResetBackup(connection, attached, readAt) }
				} catch (e: Exception) {
					if (e is CancellationException) throw e
					readError = e.message
					UsbLog.line("reset: read after the reset failed: ${e.message}")
					delay(2000)
				}
			}
		}
		// Only the last read error is kept.
		val post = after ?: throw AppFailure(UiText.Res(R.string.reset_failure_read_after), "The DAC could not be read after the reset (${readError ?: "it did not come back"}).")
		val changes = flow.compared(post, { setting -> target.settings.any { it.id == setting } }, { setting -> settingLabel(target, setting) })
		UsbLog.line("reset: ${changes.size} change(s) against the copy")
		setResetUi(ResetUi.Result(changes, sent.note, requireNotNull(resetFile).name))
	} catch (e: Exception) {
		// Cancellation is rethrown so it is not shown as a failed reset.
		if (e is CancellationException) throw e
		UsbLog.line("reset failed: ${e.message}")
		// The threshold follows the declaration order of the step enum, so reordering its entries
		// changes whether a failure is reported as sent.
		val sent = flow.step.ordinal >= 3
		setResetUi(ResetUi.Failed(FailureText.of(e), resetFile?.name, sent, sent && flow.backup != null))
	} finally {
		if (shown) setBusy(false)
	}
	// Reload the settings once the flow got that far and the DAC was replugged.
	if (flow.step.ordinal >= 3) if (resetReplugged) reloadAfterReset()
}
