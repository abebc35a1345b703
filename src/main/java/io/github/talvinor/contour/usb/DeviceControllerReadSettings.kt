package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.native_.SettingReading
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * Read the DAC's settings. `settingsReading` is raised for the whole call. The read waits up
 * to 400 × 25 ms for other DAC work to finish, gives up if the connection changed or work is
 * still running, and ignores its result when the connection epoch moved on meanwhile.
 */
internal suspend fun DeviceController.readSettings(epoch: Long) {
    setSettingsReading(true)
    try {
        var w = 0
        while (busy || scanning || following || connecting || openPending) {
            if (w++ >= 400) break
            delay(25)
        }
        // Abandon if a newer connection started while waiting, or other DAC work still holds the
        // device.
        if (epoch != connectionEpoch || busy || scanning || following || openPending) return
        val d = findDac() ?: return
        if (!manager.hasPermission(d.usb)) return
        busy = true
        try {
            @Suppress("UNCHECKED_CAST")
            val readings = client.withDevice(d, client.listGenericSystemSettings(d)) as List<SettingReading>
            // A stale read from an older connection must not overwrite the current one's settings.
            if (epoch == connectionEpoch) {
                // When two readings share an id, the later one wins.
                settingValues = readings.associateBy { it.id }
                settingsRead = true
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so it is not recorded as a failed read.
            if (e is CancellationException) throw e
            // A failed read still counts as read, with no values.
            UsbLog.line("settings failed: ${e.message}")
            if (epoch == connectionEpoch) {
                settingValues = emptyMap()
                settingsRead = true
            }
        } finally {
            busy = false
        }
    } finally {
        setSettingsReading(false)
    }
}
