package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.native_.SettingReading
import io.github.talvinor.contour.core.native_.SettingWriteOutcome
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * One setting write. It waits (bounded) while a scan, a follow, a connect or the open is in
 * flight. It then rechecks the epoch and availability and runs the write through the client.
 * Next it stores the verified value, or the value read back on a mismatch. For `volume-steps`,
 * it then re-reads the settings. [onDone] always gets the outcome, or null if nothing was written.
 */
internal class SettingWriter(
    private val controller: DeviceController,
    /** The connection epoch captured at the dispatch site. A disconnect or a fresh connect turns
     *  a pending write into a silent no-op. */
    private val epoch: Long,
    /** True for the WalkPlay category. */
    private val walkplay: Boolean,
    private val id: String,
    private val value: Int,
    private val onDone: (SettingWriteOutcome?) -> Unit,
) {
    suspend fun run() {
        var outcome: SettingWriteOutcome? = null
        try {
            // Bounded ~10 s busy-wait: lets a concurrent scan, follow, connect or open finish.
            var polls = 0
            while (controller.busy || controller.scanning || controller.following
                || controller.connecting || controller.openPending) {
                // After 400 polls of 25 ms (about 10 s) the loop gives up. The recheck below then
                // returns if anything is still in flight, so a timeout writes nothing.
                if (polls++ >= 400) break
                delay(25L)
            }

            // A write dispatched before a disconnect or reconnect is dropped here, and onDone gets
            // null.
            if (epoch != controller.connectionEpoch || controller.busy || controller.scanning
                || controller.following || controller.connecting) {
                return
            }
            if (controller.openPending) return
            val handle = controller.findDac() ?: return
            if (!controller.manager.hasPermission(handle.usb)) return

            // Mark busy for the duration of the write.
            controller.busy = true
            try {
                val client = controller.client
                val result = if (walkplay) {
                    // toByte keeps only the low 8 bits, e.g. 300 becomes 44.
                    client.withDevice(handle, DacClientTransportAction(client, handle, id, value, 0)) as SettingWriteOutcome?
                } else {
                    client.withDevice(handle, DacClientTransportAction(client, handle, id, value, 1)) as SettingWriteOutcome?
                }
                outcome = result

                // Store the verified value, or the value read back on a mismatch.
                if (epoch == controller.connectionEpoch) {
                    // If the epoch changed during the write, the result belongs to the old
                    // connection and is not stored, though it is still reported.
                    when (result) {
                        SettingWriteOutcome.Verified -> store(controller.settingValues, value)
                        is SettingWriteOutcome.Mismatch -> store(controller.settingValues, result.read)
                        else -> Unit                          // other outcomes: leave unchanged
                    }
                }
            } catch (e: Exception) {
                // Never swallow cancellation.
                if (e is CancellationException) throw e
                UsbLog.line("settings write failed: ${e.message}")
                // Failures other than cancellation are reported as NoReply rather than thrown.
                outcome = SettingWriteOutcome.NoReply
            } finally {
                // Cleared on every path, including failure and cancellation. Otherwise later
                // writes would wait out the full bound and drop.
                controller.busy = false
            }

            // After a verified volume-steps write, re-read the settings.
            if (outcome == SettingWriteOutcome.Verified && id == "volume-steps") {
                controller.readSettings()
            }
        } finally {
            // Runs on early returns and cancellation too.
            onDone(outcome)
        }
    }

    private fun store(
        map: Map<String, SettingReading>,
        value: Int,
    ) {
        controller.settingValues = map + (id to SettingReading(
            id = id, value = value, valueText = null,
        ))
    }
}
