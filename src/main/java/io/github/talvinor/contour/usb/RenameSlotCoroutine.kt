package io.github.talvinor.contour.usb

import android.os.SystemClock

import java.io.IOException

/**
 * Rename a favorite. The name the DAC reads back is patched into the
 * in-memory state so the card updates without a full reload; a
 * read-back that differs from the requested name fails the rename.
 */
internal suspend fun DeviceController.renameSlot(handle: DacHandle, slot: Int, name: String) {
        // The elapsed time measured from here is passed to endTransfer on every exit.
        val t0 = SystemClock.elapsedRealtime()
        renaming = true
        beginTransfer(DeviceController.Kind.RENAME)
        try {
        val wrote = client.withDevice(handle, renameSlotAction(slot, name, client, handle)) as String
            val s = snapshot
            val ns = s?.nativeState
            if (s != null && ns != null) {
                // The read-back name is patched in even when it differs, before the check below
                // throws, so the card shows what the DAC actually holds.
                setSnapshot(s.copy(nativeState = ns.copy(names = ns.names + (slot to wrote))))
            }
            if (wrote != name) throw IOException("name reads back as $wrote")
        } finally {
            renaming = false
            endTransfer(DeviceController.Kind.RENAME, SystemClock.elapsedRealtime() - t0)
        }
    }
