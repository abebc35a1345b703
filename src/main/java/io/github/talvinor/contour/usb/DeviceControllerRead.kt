package io.github.talvinor.contour.usb

import android.os.SystemClock

/**
 * Read the DAC's snapshot: caches it, republishes the family settings, resolves pending
 * state and records the current slot.
 *
 * On [first] (the connect read) it also clears the pending open, syncs the selected slot to
 * the playing one, hands the snapshot to [onConnectRead], starts the scan loop and bumps
 * `connectReads`; that read is timed as a CONNECT_READ transfer. A re-read only refreshes
 * the snapshot.
 */
internal suspend fun DeviceController.read(d: DacHandle, first: Boolean) {
    val t0 = SystemClock.elapsedRealtime()
    if (first) {
        // Raised during the connect read so probes and the settings read wait for it.
        connecting = true
        beginTransfer(DeviceController.Kind.CONNECT_READ)
    }
    try {
        val snap = client.withDevice(d, client.publishedHardware(d)) as DacSnapshot
        setSnapshot(snap)
        publishFamilySettings()
        resolvePending()
        recordSlot()
        if (first) {
            // Cleared only after a successful read; if the read throws, the pending open stays
            // set.
            openPending = false
            // The slot is recorded again once the playing slot is identified.
            identifyPlayingSlot()?.let { recordSlot() }
            setSelectedSlot(playingSlot)
            snapshot?.let { onConnectRead?.invoke(it) }
            startScan(d)
            connectReads++
        }
        // Remember which slot the DAC is playing as of this read.
        dacSlot = playingSlot
    } finally {
        // Runs even when the read throws, so `connecting` never stays raised and the transfer is
        // always closed.
        if (first) {
            connecting = false
            endTransfer(DeviceController.Kind.CONNECT_READ, SystemClock.elapsedRealtime() - t0)
        }
    }
}
