/*
 * Reads each unscanned user slot from the DAC in ascending order, records it and notifies
 * onScanRead, then finishes the scan once no slot is left. The loop and the finish step run only
 * while scanStop is clear and the connection epoch still matches the one the job began with.
 */
package io.github.talvinor.contour.usb

import android.os.SystemClock
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.core.native_.FiioSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

suspend fun DeviceController.startScanJob(
    epoch: Long,
    config: FiioConfig,
    handle: DacHandle,
    connectRaw: FiioSnapshot,
    start: Int?,
    id: Int,
) {
    var current: Int? = null
    try {
        UsbLog.line("scan: start")
        while (!scanStop && epoch == connectionEpoch) {
            // Picks the lowest slot not yet in scanned, so a restarted job skips slots already
            // read, and the loop ends when none is left.
            val slot = config.userSlots.sorted().firstOrNull { it !in scanned } ?: break
            val readStart = SystemClock.elapsedRealtime()
            val read =
                client.withDevice(handle, indexRequest(client, handle, slot, 3))
                    as DacSnapshot
            // A mid-slot disconnect must not mark a phantom slot as read nor make it current.
            if (epoch != connectionEpoch) break
            current = slot
            dacSlot = slot
            scanned.add(slot)
            recordSlot(snapshot = read)
            UsbLog.line("scan: slot $slot read ${SystemClock.elapsedRealtime() - readStart} ms")
            onScanRead?.invoke(read)
        }
        if (!scanStop && epoch == connectionEpoch) {
            finishScan(handle, config, connectRaw, start, current)
        }
    } catch (exception: Exception) {
        UsbLog.line("scan: aborted: ${exception.message}")
        // Restores the start slot only if the scan moved the DAC off it, and runs as
        // NonCancellable so a cancelled job still completes the cleanup.
        if (!scanStop && epoch == connectionEpoch && start != null && current != null && current != start) {
            withContext(NonCancellable) { abortCleanup(handle, start) }
        }
        if (exception is CancellationException) throw exception
    } finally {
        // Only the newest job relinquishes the flag; a superseded one must not clear the live
        // scan's.
        if (id == scanId) setScanning(false)
    }
}
