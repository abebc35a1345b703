/*
 * Reads or writes a DAC's state over a HID transport, choosing one of three operations by the
 * class id fixed at construction. Operation 0 reads an EQ snapshot, with a separate path for each
 * device family. Operation 1 reads the target's settings list. Any other id lowers the first band
 * on a Micro device as a test write. Read paths time themselves with elapsedRealtime and log one
 * summary line through UsbLog. Device-specific sessions come from DacClient.
 */
package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.native_.EchoA
import io.github.talvinor.contour.core.native_.Allegro
import io.github.talvinor.contour.core.native_.Dawn
import android.os.SystemClock

import io.github.talvinor.contour.core.native_.FamilySession
import androidx.lifecycle.WeakReference

import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.native_.FamilyState
import io.github.talvinor.contour.core.native_.KtMicroCodec
import io.github.talvinor.contour.core.native_.NativeSession
import io.github.talvinor.contour.core.native_.SettingReading
import io.github.talvinor.contour.core.native_.WalkPlayProfiles
import io.github.talvinor.contour.core.native_.WalkPlaySession

import java.io.IOException


/**
 * The argument is cast to HidTransport in every branch, so any other input fails with a
 * ClassCastException before any I/O starts.
 */
class DacClientOperation(
    private val client: DacClient,
    private val handle: DacHandle,
    private val classId: Byte,
) : (Any?) -> Any? {
    @Suppress("CyclomaticComplexMethod")
    override fun invoke(i: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val t0 = i as HidTransport
                val t = handle.target
                val wp = t.walkplay
                // The checks run in order, so a target with walkplay set takes this path even if
                // fiio is also set.
                if (wp != null) {
                    val t1 = SystemClock.elapsedRealtime()
                    val snap = client.walkPlaySession(handle, t0, t).first.read()
                    val ms = SystemClock.elapsedRealtime() - t1
                    // The capability name is added to the log line only for experimental devices;
                    // otherwise the segment is empty.
                    val seg = if (wp.experimental) "${wp.caps.name}, " else ""
                    UsbLog.line("read: ${seg}firmware ${snap.firmware}, slot ${snap.slot}, " +
                                    "preamp ${snap.preampDb} dB, $ms ms")
                    return DacSnapshot(snap.firmware, snap.slot, snap.bands, snap.preampDb, ms,
                                wp)
                } else if (t.fiio != null) {
                    val t1 = SystemClock.elapsedRealtime()
                    val session = DacClient.nativeSession(t, handle, t0)
                    val port = session.port
                    port.guard()
                    val codec = session.codec()
                    // Reads that time out are retried, pausing between attempts.
                    val attempts = 5
                    var lastTimeout: IOException? = null
                    // Only reply timeouts are retried, and any other IOException propagates at
                    // once. A successful read returns from inside the loop.
                    for (attempt in 0 until attempts) {
                        val state = try {
                            session.readFiio(codec)
                        } catch (e: IOException) {
                            if (!NativeSession.isReplyTimeout(e)) throw e
                            lastTimeout = e
                            // The pause is skipped after the fifth attempt, so a run of five
                            // timeouts costs four pauses of 400 before giving up.
                            if (attempt < attempts - 1) session.pause(400)
                            continue
                        }
                        // The port is guarded again after the read, and the session is checked,
                        // before the result is timed and returned.
                        port.guard()
                        t0.checkSession()
                        val ms = SystemClock.elapsedRealtime() - t1
                        UsbLog.line("read: ${t.caps.name}, slot ${state.raw.activeSlot}, " +
                                        "preamp ${(state.raw.preampTenths - state.codec.offsetTenths) / 10.0} dB, $ms ms")
                        return DacClient.nativeSnapshot(t, state, ms)
                    }
                    // The loop ends without returning only when every attempt timed out, so
                    // lastTimeout is always set here.
                    throw checkNotNull(lastTimeout)
                } else {
                    val port = WalkPlayPort(t0, handle)
                    val t1 = SystemClock.elapsedRealtime()
                    val md = t.moondrop
                    val km = t.ktMicro
                    // Moondrop is checked before KT Micro, and a target with neither falls back to
                    // the echoA profile.
                    val state: FamilyState = when {
                        md != null -> {
                            val snap = FamilySession(md, port).read(true)
                            Dawn(md, snap)
                        }
                        km != null -> {
                            val s = FamilySession(km, port)
                            val snap = s.read()
                            // The delegate port is guarded before and after the extra register
                            // read, so the limiter read is bracketed on the underlying
                            // WalkPlayPort.
                            val guardPort = s.io.delegate as WalkPlayPort
                            guardPort.guard()
                            val replyPort = s.port
                            // The limiter is an extra read on top of the family snapshot; failures
                            // are caught so the snapshot read above is not lost.
                            val limiter = try {
                                KtMicroCodec.parseRegister(s.reply(KtMicroCodec.readRegister(59), KtMicroCodec.READ),
                                        replyPort.deviceKey, 59, KtMicroCodec.READ)
                            } catch (e: IOException) {
                                // A timed-out read of register 0x3B leaves the value unset.
                                replyPort.guard()
                                if (WeakReference.isReplyTimeout(e)) null else throw e
                            } catch (
                                @Suppress("SwallowedException") e: IllegalArgumentException,
                            ) {
                                // A malformed reply leaves the value unset as well.
                                replyPort.guard()
                                null
                            }
                            guardPort.guard()
                            Allegro(km, snap, limiter)
                        }
                        else -> {
                            val prof = WalkPlayProfiles.echoA
                            val snap = WalkPlaySession(prof, port).read()
                            EchoA(prof, snap)
                        }
                    }
                    t0.checkSession()
                    val ms = SystemClock.elapsedRealtime() - t1
                    UsbLog.line("read: ${state.describe().lineSequence().first()}, $ms ms")
                    return DacClient.familySnapshot(t, state, ms)
                }
            }
            1 -> {
                val t0 = i as HidTransport
                val t = handle.target
                // Throws IllegalArgumentException before any I/O when the target lists no
                // settings.
                require(t.settings.isNotEmpty()) { "${t.caps.name} has no settings list" }
                val startedMs = SystemClock.elapsedRealtime()
                val profile = t.walkplayProfile
                val readings: List<SettingReading> = when {
                    profile != null -> {
                        val port = WalkPlayPort(t0, handle)
                        val session = WalkPlaySession(profile, port)
                        val settings = t.settings
                        @Suppress("UNCHECKED_CAST")
                        (session.port.guarded { settings.map { session.readSetting(it) } } as List<SettingReading>)
                            .map { SettingReading(it.id, it.value, null) }
                    }
                    t.fiio != null -> {
                        val session = DacClient.nativeSession(t, handle, t0)
                        session.guarded { session.readSettings(UsbLog::line) }
                    }
                    // A Moondrop or KT DAC's settings come with its EQ read.
                    t.moondrop != null || t.ktMicro != null -> (client.publishedHardware(handle)(t0) as DacSnapshot).familyState!!.readings()
                    else -> {
                        throw IllegalArgumentException("No settings reader for ${t.caps.name} yet")
                    }
                }
                t0.checkSession()
                // Readings with a null value count as unanswered; three values out of five
                // readings logs "3/5 answered".
                val answered = readings.count { it.value != null }
                UsbLog.line("settings: ${t.caps.name}, $answered/${readings.size} answered, " +
                                "${SystemClock.elapsedRealtime() - startedMs} ms")
                return readings
            }
            else -> {
                val t0 = i as HidTransport
                // Throws IllegalStateException for any protocol other than MICRO, before a session
                // is opened.
                check(DacClient.protocol(handle) == DeviceProtocol.MICRO) { "Test write is Micro-only" }
                val target = handle.target
                val (session, port) = client.walkPlaySession(handle, t0, target)
                val snap = session.read()
                val registers = snap.bands.map { it.registers }
                // Gains are in 1/256 dB: band 1 is lowered by half a dB, but never below -10 dB.
                val readGain = @Suppress("MagicNumber") (registers[0].gain256 - 128)
                // The check runs after the half-dB drop, so a result of exactly -2560 (-10 dB) is
                // still allowed.
                require(readGain >= -2560) { "band 1 already at -10 dB, refusing" }
                // Only the first band in list order is changed, whatever its index field holds.
                // The other bands keep their read gain, and all bands keep their read frequency, Q
                // and type.
                val bands = registers.mapIndexed { n, t ->
                    WalkPlay.BandWrite(
                        index = t.index,
                        freq = t.freq,
                        gainDb = if (n == 0) readGain / 256.0 else t.gain256 / 256.0,
                        q = t.q256 / 256.0,
                        typeCode = t.typeCode,
                        coefficientRateHz = target.caps.coefficientRateHz,
                    )
                }
                // The preamp read from the device is written back unchanged alongside the adjusted
                // bands.
                return DacClient.walkPlayWrite(session, port, DevicePlan.Ready(snap.preampDb, bands),
                        DeviceProtocol.MICRO)
            }
        }
    }
}
