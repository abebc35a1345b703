package io.github.talvinor.contour.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.SystemClock
import androidx.compose.runtime.GapComposerLambda0
import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.native_.FamilySession
import io.github.talvinor.contour.core.native_.FamilyState
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.core.native_.FiioResetFlow
import io.github.talvinor.contour.core.native_.FiioRestoreResult
import io.github.talvinor.contour.core.native_.MoondropCodec
import io.github.talvinor.contour.core.native_.NativeSession
import io.github.talvinor.contour.core.native_.NativeState
import io.github.talvinor.contour.core.native_.ProbeReport
import io.github.talvinor.contour.core.native_.WalkPlayGuard
import io.github.talvinor.contour.core.native_.WalkPlayProfile
import io.github.talvinor.contour.core.native_.WalkPlayReset
import io.github.talvinor.contour.core.native_.WalkPlayResetBackup
import io.github.talvinor.contour.core.native_.WalkPlayResetFlow
import io.github.talvinor.contour.core.native_.WalkPlaySession
import io.github.talvinor.contour.core.native_.WalkPlaySettings
import io.github.talvinor.contour.core.native_.WalkPlaySnapshot
import io.github.talvinor.contour.core.native_.WriteOutcome
import io.github.talvinor.contour.core.native_.WriteTestResult
import io.github.talvinor.contour.model.AppModelWork
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * The USB worker: runs each DAC operation on the one USB thread, on the DAC's HID interface
 * opened for it and closed after it.
 */
class DacClient(
    internal val manager: UsbManager,
    private val keepAlive: (UsbDevice) -> UsbAudioKeepAlive?,
    private val sessionGuard: (DacHandle) -> () -> Unit,
) {
    private val usbThread = Executors.newSingleThreadExecutor(UsbThreadFactory()).asCoroutineDispatcher()

    fun audioKeepAlive(device: UsbDevice): UsbAudioKeepAlive? = keepAlive(device)

    /** Runs [op] on the USB thread with [handle]'s DAC opened; FiiO models get the session guard and keep-alive. */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T> withDevice(handle: DacHandle, op: (HidTransport) -> T): T = withContext(usbThread) {
        val fiio = handle.target.fiio
        if (fiio != null) withDeviceTransport(sessionGuard(handle), fiio, this@DacClient, handle.usb, op)
        else AppModelWork(4, this@DacClient, handle.usb, op).run() as T
    }

    fun walkPlaySession(handle: DacHandle, transport: HidTransport, target: DeviceTarget): Pair<WalkPlaySession, WalkPlayPort> {
        val profile = checkNotNull(target.walkplayProfile) { "${target.caps.name} does not speak WalkPlay" }
        val port = WalkPlayPort(transport, handle)
        return WalkPlaySession(profile, port) to port
    }

    /** The operation that sends [profile] to [handle]'s DAC in the way of its family. */
    fun write(handle: DacHandle, profile: Profile, slot: Int?, progress: ((Float) -> Unit)?): (HidTransport) -> Any? {
        val target = handle.target
        val onProgress: ((Any?) -> Any?)? = progress?.let { p -> { fraction: Any? -> p(fraction as Float) } }
        val walkPlay = target.writableEcho ?: target.walkplayProfile.takeIf { target.walkplay != null }
        return when {
            target.fiio != null -> DacClientLambda15(slot, target, this, handle, profile, onProgress, 0)
            target.ktMicro != null -> DacClientLambda15(target.ktMicro, onProgress, handle, target, profile, this)
            target.moondrop != null -> {
                val plan = MoondropCodec.planFor(target.moondrop, profile.bands, profile.effectivePreampDb())
                require(plan.refused.isEmpty()) { plan.refused.joinToString("; ") }
                DacClientLambda15(target.moondrop, MoondropWrite(ArrayList(plan.bands), plan.preGainDb), onProgress, handle, target, this)
            }
            walkPlay != null -> DacClientLambda15(walkPlay, handle, profile, onProgress, target, this)
            else -> throw IllegalArgumentException("${target.caps.name} is read only in Contour")
        }
    }

    /** The copy of a WalkPlay DAC's state taken before a factory reset. */
    suspend fun readResetBackup(handle: DacHandle): WalkPlayResetBackup =
        withDevice(handle, DacClientResetAction(this, handle, System.currentTimeMillis(), 0)) as WalkPlayResetBackup

    /** The copy of a FiiO DAC's slots and settings taken before a factory reset, on an open [transport]. */
    fun readResetBackup(transport: HidTransport, handle: DacHandle, takenAtMs: Long): FiioResetBackup =
        DacClientResetAction(this, handle, takenAtMs, 1).invoke(transport) as FiioResetBackup

    class Sent(val steps: Int, val note: String?)

    /** Sends the FiiO factory reset; the [ticket] says the user confirmed it after the copy was taken. */
    suspend fun factoryReset(handle: DacHandle, ticket: FiioResetFlow.Ticket): Sent = withDevice(handle) { transport ->
        val session = nativeSession(handle.target, handle, transport)
        session.guarded { session.writeAndConsumeEcho(session.codec().writeSetting(0x21, 0), false) }
        Sent(1, if (ticket.backup.unreadSettings.isEmpty()) null else "${ticket.backup.unreadSettings.size} setting(s) were not in the copy")
    }

    /** Sends the WalkPlay factory reset steps 01 05 01 to 04, which the guard lets out only here. */
    suspend fun walkPlayFactoryReset(handle: DacHandle, ticket: WalkPlayResetFlow.Ticket): Sent = withDevice(handle) { transport ->
        val session = WalkPlaySession(resettable(handle.target), WalkPlayPort(transport, handle))
        session.context = WalkPlayGuard.Context.RESET
        for (step in 1..4) {
            session.send(WalkPlay.report(0x01, 0x05, step))
            session.port.pause(100)
        }
        Sent(4, if (ticket.backup.unreadSettings.isEmpty()) null else "${ticket.backup.unreadSettings.size} setting(s) were not in the copy")
    }

    /** [target]'s WalkPlay profile when Contour offers it a factory reset. */
    fun resettable(target: DeviceTarget): WalkPlayProfile {
        val profile = checkNotNull(target.walkplayProfile) { "${target.caps.name} has no WalkPlay reset" }
        require(WalkPlayReset.offered(profile)) { "${profile.name}: no factory reset in Contour" }
        return profile
    }

    /** Sends the safe probe reports to [handle]'s DAC and reads its audio descriptors, each line to [sink]. */
    suspend fun probe(handle: DacHandle, safe: String, sink: (String) -> Unit) {
        val target = handle.target
        val report = ProbeReport(safe, handle.usb.productName ?: target.caps.name, sink) { SystemClock.elapsedRealtime() }
        val fiio = target.fiio
        try {
            withDevice(handle, DacClientLambda15(fiio, this, handle, target, report, fiio?.probeGapMs ?: 100))
        } catch (e: Exception) {
            report.error("hid", e.message ?: e.toString())
        }
        withContext(usbThread) { AppModelWork(3, this@DacClient, handle.usb, report).run() }
    }

    fun publishedHardware(handle: DacHandle): (HidTransport) -> Any? = DacClientOperation(this, handle, 0)

    fun listGenericSystemSettings(handle: DacHandle): (HidTransport) -> Any? = DacClientOperation(this, handle, 1)

    /**
     * Writes [target] to setting [id], reads it back, writes the value found before back and reads
     * again; each step goes to [note].
     */
    fun writeTest(handle: DacHandle, id: String, target: Int, note: (String) -> Unit): (HidTransport) -> WriteTestResult = { transport ->
        val dac = handle.target
        val setting = requireNotNull(dac.settings.firstOrNull { it.id == id }) { "${dac.caps.name} has no setting $id" }
        val profile = dac.walkplayProfile
        val read: () -> Int?
        val write: (Int) -> Unit
        if (profile != null) {
            val session = WalkPlaySession(profile, WalkPlayPort(transport, handle))
            read = { session.readValue(setting) }
            write = { session.commit(id, it, isMic = id == "mic") }
        } else {
            val session = nativeSession(dac, handle, transport)
            read = { session.readValue(session.codec(), setting, note) }
            write = { session.writeOne(session.codec(), setting, it, note) }
        }
        val from = read()
        write(target)
        val back = read()
        if (from != null) write(from)
        val restored = read()
        WriteTestResult(id, from, target, back, restored, if (back == target && restored == from) "OK" else "MISMATCH")
    }

    /** Counts the frames of a write and reports the share done to [onProgress]. */
    class Steps(private val total: Int, private val onProgress: ((Any?) -> Any?)?) {
        private var done = 0

        fun tick() {
            done++
            onProgress?.invoke(done.coerceAtMost(total).toFloat() / total.coerceAtLeast(1))
        }
    }

    companion object {
        fun nativeSession(target: DeviceTarget, handle: DacHandle, transport: HidTransport): NativeSession {
            requireNotNull(target.fiio) { "${target.caps.name} has no native session" }
            return NativeSession(target, transport)
        }

        fun nativeSnapshot(target: DeviceTarget, state: NativeState.Fiio, readMs: Long): DacSnapshot {
            val eq = runCatching { state.codec.importExact(state.raw) }.getOrNull()
            return DacSnapshot(target.caps.name, state.raw.activeSlot, emptyList(),
                eq?.preampDb?.toInt(), readMs, null, state, target)
        }

        fun familySnapshot(target: DeviceTarget, state: FamilyState, readMs: Long): DacSnapshot =
            DacSnapshot(state.describe().lineSequence().first(), 0, emptyList(), null, readMs, null,
                target = target, familyState = state)

        /** The result of a KT write whose flash save is still to be verified once the DAC is back. */
        fun savePending(session: FamilySession, startedMs: Long): WriteResult =
            WriteResult(false, emptyList(), SystemClock.elapsedRealtime() - startedMs, 0L, null,
                pending = DeviceController.PendingVerify(session.io))

        fun protocol(handle: DacHandle): DeviceProtocol =
            checkNotNull(handle.target.walkplay) { "${handle.target.caps.name} does not speak WalkPlay" }

        /** Writes a ready [plan] through [session] and reads it back. */
        fun walkPlayWrite(session: WalkPlaySession, port: WalkPlayPort, plan: DevicePlan.Ready, protocol: DeviceProtocol): WriteResult {
            val started = SystemClock.elapsedRealtime()
            check(session.profile.protocol == protocol) { "${session.profile.name} does not speak $protocol" }
            val outcome = session.port.guarded(GapComposerLambda0(session, plan, null, 14)) as WriteOutcome
            port.guard()
            val readback = checkNotNull(outcome.readback) as WalkPlaySnapshot
            UsbLog.line("write: " + (if (outcome.verified) "VERIFIED" else "MISMATCH") + (outcome.reason?.let { ", $it" } ?: ""))
            return WriteResult(outcome.verified, listOfNotNull(outcome.reason), SystemClock.elapsedRealtime() - started, 0L,
                DacSnapshot(readback.firmware, readback.slot, readback.bands, readback.preampDb, 0L, protocol))
        }
    }
}

/** The snapshot read (0), the settings read (1) or the Micro test write (2) on a DAC. */
fun snapshotRequest(client: DacClient, handle: DacHandle, kind: Int): (HidTransport) -> Any? =
    DacClientOperation(client, handle, kind.toByte())

/** The KT Global Gain write (0), the Moondrop EQ index switch (1), the FiiO slot switch (2) or switch and read (3). */
fun indexRequest(client: DacClient, handle: DacHandle, index: Int, kind: Int): (HidTransport) -> Any? =
    DacClientAction(client, handle, index, kind.toByte())

/** The write of a ready WalkPlay [plan], read back. */
fun focusPlanRequest(client: DacClient, handle: DacHandle, plan: DevicePlan.Ready): (HidTransport) -> Any? = { transport ->
    val (session, port) = client.walkPlaySession(handle, transport, handle.target)
    DacClient.walkPlayWrite(session, port, plan, DacClient.protocol(handle))
}

fun renameSlotAction(slot: Int, name: String, client: DacClient, handle: DacHandle): (HidTransport) -> Any? =
    DacClientTransportAction(slot, name, client, handle)

/** Writes a FiiO DAC's copy back after a factory reset: its slots, settings and active slot. */
fun fiioRestoreAction(client: DacClient, handle: DacHandle, backup: FiioResetBackup): (HidTransport) -> FiioRestoreResult = { transport ->
    val session = DacClient.nativeSession(handle.target, handle, transport)
    val log: (String) -> Unit = UsbLog::line
    session.guarded(GapComposerLambda0(session, backup, log, 13)) as FiioRestoreResult
}

/** Writes a WalkPlay DAC's copy back after a factory reset: its bands and preamp, then each setting. */
fun walkPlayRestoreAction(client: DacClient, handle: DacHandle, backup: WalkPlayResetBackup): (HidTransport) -> FiioRestoreResult = { transport ->
    val (session, port) = client.walkPlaySession(handle, transport, handle.target)
    val problems = backup.problems(session.profile)
    require(problems.isEmpty()) { "Backup incomplete: " + problems.joinToString("; ") }
    val plan = DevicePlan.Ready(backup.preampDb, backup.writes(session.profile.caps.coefficientRateHz))
    val eq = DacClient.walkPlayWrite(session, port, plan, session.profile.protocol)
    val lines = arrayListOf(if (eq.verified) "EQ: restored" else "EQ: NOT restored: " + eq.mismatches.joinToString("; "))
    var ok = eq.verified
    for (setting in WalkPlaySettings.of(session.profile).filter { it.writeEnabled }) {
        val saved = backup.settings[setting.id] ?: continue
        val outcome = session.port.guarded { session.commit(setting.id, saved, isMic = setting.id == "mic") } as WriteOutcome
        lines += if (outcome.verified) "${setting.label}: restored" else "${setting.label}: NOT restored: ${outcome.reason}"
        ok = ok && outcome.verified
    }
    FiioRestoreResult(lines, ok)
}
