package io.github.talvinor.contour.usb

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * Issue one raw probe on the attached DAC and stream its lines through [sink].
 *
 * The probe needs the device to itself: it waits up to 400 × 25 ms for any other DAC work
 * (busy, scan, follow, connect, pending open) to finish, reports a refusal if that work is
 * still running, and otherwise holds `busy` for the whole call.
 */
internal suspend fun DeviceController.probe(safe: String, sink: (String) -> Unit) {
    val handle = findDac()
    if (handle == null) {
        sink("PROBE $safe no DAC attached")
        return
    }
    if (!manager.hasPermission(handle.usb)) {
        sink("PROBE $safe no USB permission for the DAC")
        return
    }
    var i = 0
    while (busy || scanning || following || connecting || openPending) {
        // Polling stops after 400 tries, about 10 s.
        if (i++ >= 400) break
        delay(25)
    }
    // The wait can end by timeout, so the device must be checked again before claiming it.
    if (busy || scanning || following || connecting || openPending) {
        sink("PROBE $safe busy: Contour is still working on the DAC")
        return
    }
    // Held for the whole probe so the settings read and other probes wait until it finishes.
    busy = true
    try {
        client.probe(handle, safe, sink)
    } catch (e: CancellationException) {
        // Cancellation must propagate instead of being reported as a probe failure.
        throw e
    } catch (e: Exception) {
        sink("PROBE $safe failed ${e.message}")
    } finally {
        busy = false
    }
}
