/*
 * Moves the DAC back to an EQ index as one timed SWITCH transfer, then reloads the snapshot and
 * republishes family settings.
 */
package io.github.talvinor.contour.usb

import android.os.SystemClock
import java.io.IOException

suspend fun DeviceController.returnToPreviousIndex(handle: DacHandle, index: Int) {
    val start = SystemClock.elapsedRealtime()
    beginTransfer(DeviceController.Kind.SWITCH)
    try {
        val active =
            (client.withDevice(handle, indexRequest(client, handle, index, 1)) as Number)
                .toInt()
        if (active != index) throw IOException("the DAC reports EQ index $active, not $index")
        // Cleared only after the device confirms the index, because a mismatch throws first and
        // leaves returnIndex unchanged.
        returnIndex = null
        val snapshot =
            client.withDevice(handle, snapshotRequest(client, handle, 0)) as DacSnapshot
        setSnapshot(snapshot)
        publishFamilySettings()
    } finally {
        endTransfer(DeviceController.Kind.SWITCH, SystemClock.elapsedRealtime() - start)
    }
}
