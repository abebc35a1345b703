package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.native_.SettingReading
import io.github.talvinor.contour.core.native_.SettingWriteOutcome

import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

// Writes one family setting through [op]: waits (up to 400 × 25 ms) for the controller to go idle,
// gives up if the connection changed or the DAC is missing or not permitted, runs [op] while `busy`,
// and when the op leaves a pending save, waits for it via [DeviceController.awaitSave] before judging
// the write. "VERIFIED" is [DeviceController.Verdict.reason] == null. Whatever happens, the outcome
// (null when nothing was written) is handed to [onDone].
internal class FamilySettingWriter(
  private val controller: DeviceController,
  private val epoch: Long,
  private val op: suspend (DacHandle) -> WriteResult?,
  private val onDone: (SettingWriteOutcome?) -> Unit,
  private val id: String,
  private val value: Int,
) {
  // The outcome to report, handed to [onDone] by the `finally` on every exit.
  private class WriteSlot { var nativePattern: SettingWriteOutcome? = null }

  suspend fun write(): Unit {
    val slot = WriteSlot()
    try {
      var spun = 0
      // The loop also ends on timeout while still busy, so every condition is checked again below.
      while ((controller.busy || controller.scanning || controller.following ||
          controller.connecting || controller.openPending) && spun < 400) { spun++; delay(25) }
      // The connection changed or is still occupied after waiting: give up without writing, so
      // onDone receives null.
      if (epoch != controller.connectionEpoch || controller.busy || controller.scanning ||
        controller.following || controller.connecting) return
      if (controller.openPending) return
      val device = controller.findDac() ?: return
      if (!controller.manager.hasPermission(device.usb)) return

      // Set only after every check passes, and cleared in the finally even when op throws or is
      // cancelled.
      controller.busy = true
      var r: WriteResult? = null
      try {
        r = op(device)
      } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as NoReply; onDone still runs with no outcome.
        throw e
      } catch (e: Exception) {
        UsbLog.line("settings write failed: ${e.message}")
        // r stays null, so the branch below returns without replacing this NoReply.
        slot.nativePattern = SettingWriteOutcome.NoReply
      } finally {
        controller.busy = false
      }
      val pendingRef = r?.pending
      if (r == null || pendingRef == null) {
        // No pending save to wait for: report the op's own verdict.
        if (r != null) {
          val writtenAtEpoch = epoch
          val controller = controller
          val written = readOf(id, r.readBack)
          slot.nativePattern = if (r.verified) SettingWriteOutcome.Verified else (written?.let { v -> SettingWriteOutcome.Mismatch(read = v) } ?: SettingWriteOutcome.NoReply)
          val currentEpoch = controller.connectionEpoch
          // A stale connection keeps its state untouched, but the outcome is still reported.
          if (writtenAtEpoch == currentEpoch) {
            if (r.verified) {
              r.readBack?.let { snap -> controller.setSnapshot(snap); controller.publishFamilySettings() }
            } else {
              // On a failed write, record the value the device read back for this setting (if it
              // read one); the other settings keep their current values.
              if (written != null) {
                // Builds a new map instead of editing the current one, keeping the existing order
                // of the other settings.
                controller.settingValues = (
                  if (controller.settingValues.isEmpty()) Collections.singletonMap<String, SettingReading>(id, SettingReading(id = id, value = written, valueText = null))
                  else LinkedHashMap(controller.settingValues).also { it[id]=SettingReading(id=id,value=written,valueText=null) }
                )
              }
            }
          }
          val part = if (r.verified) "VERIFIED" else r.mismatches.firstOrNull() ?: "NOT VERIFIED"
          UsbLog.line("settings write: ${part}")
        }
        return
      }
      val verdict = controller.awaitSave(pendingRef)
      val v = readOf(id, verdict.readBack)
      slot.nativePattern = if (verdict.reason == null) SettingWriteOutcome.Verified else (v?.let { SettingWriteOutcome.Mismatch(read = it) } ?: SettingWriteOutcome.NoReply)
      // On a verified save, the requested value is stored, not the read-back.
      verdict.reason ?: run {
        controller.settingValues = if (controller.settingValues.isEmpty()) Collections.singletonMap<String, SettingReading>(id, SettingReading(id = id, value = value, valueText = null)) else LinkedHashMap(controller.settingValues).also { it[id] = SettingReading(id=id,value=value,valueText=null) }
      }
      UsbLog.line("settings write: ${verdict.log ?: "VERIFIED"}")
    } finally {
      // Runs on every exit, including early returns and cancellation.
      onDone(slot.nativePattern)
    }
  }

  // The value [id] read back at, or null when the read-back omitted it.
  private fun readOf(id: String, snapshot: DacSnapshot?): Int? =
    snapshot?.familyState?.readings()?.firstOrNull { it.id == id }?.value
}
