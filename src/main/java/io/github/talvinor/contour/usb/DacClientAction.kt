/*
 * Runs one USB HID operation on a DAC, chosen by kind: 0 writes a Global Gain step through a KT
 * session, 1 switches a Moondrop EQ index, 2 switches a native slot, and any other value switches
 * a native slot and reads its state back. The caller passes in the transport through invoke, and
 * each branch wraps it in a port or native session for that one call. The gain branch reads the
 * device snapshot and register 59, checks both, then builds a KtWriteMap and runs it. The other
 * branches make one guarded call, then check the transport session before they log and return.
 */
package io.github.talvinor.contour.usb

import android.os.SystemClock

import io.github.talvinor.contour.core.native_.KtWriteMap
import io.github.talvinor.contour.core.native_.FamilySession
import androidx.lifecycle.WeakReference

import io.github.talvinor.contour.core.native_.KtMicroCatalog
import io.github.talvinor.contour.core.native_.KtMicroCodec

import java.io.IOException

class DacClientAction(
    private val client: DacClient,
    private val handle: DacHandle,
    private val index: Int,
    private val kind: Byte,
) : Function1<HidTransport, Any?> {
    /**
     * index is a gain step, an EQ index or a slot number, depending on kind.
     */
    override fun invoke(transport: HidTransport): Any? {
        val i = index
        when (kind.toInt()) {
            0 -> {
                val target = handle.target
                val ktMicro = checkNotNull(target.ktMicro) { "No Global Gain writer for " + target.caps.name }
                val transportStartedMs = SystemClock.elapsedRealtime()
                val walkplayPort = WalkPlayPort(transport, handle)
                val repo = FamilySession(ktMicro, walkplayPort)
                val name = target.caps.name
                KtMicroCodec.requireGlobalGainStep(i)
                // The logged dB is (step - 1) * 1.5 - 18, so step 1 logs -18.0 dB and step 15 logs
                // 3.0 dB.
                UsbLog.line("write: " + name + " Global Gain -> step " + i + " (" + ((i - 1) * 1.5 + -18.0) + " dB)")
                walkplayPort.guard()
                KtMicroCodec.requireGlobalGainStep(i)
                // This snapshot supplies the model, device key, registers, bands and EQ control
                // that go into the write map.
                val snapshot = repo.read()
                val guardPort = repo.io.delegate as WalkPlayPort
                guardPort.guard()
                val replyPort = repo.port
                // A reply timeout or a reply that fails to parse becomes null rather than an
                // error, and the checkNotNull below then stops the write; any other IOException is
                // rethrown after the port guard.
                val registerValue: KtMicroCodec.RegisterValue? = try {
                    KtMicroCodec.parseRegister(repo.reply(KtMicroCodec.readRegister(59), KtMicroCodec.READ), replyPort.deviceKey, 59, KtMicroCodec.READ)
                } catch (e: IOException) {
                    replyPort.guard()
                    if (!WeakReference.isReplyTimeout(e)) {
                        throw e
                    }
                    null
                } catch (e: IllegalArgumentException) {
                    replyPort.guard()
                    null
                }
                guardPort.guard()
                checkNotNull(registerValue) { "Global Gain (0x3B) gave no valid reply; nothing written" }
                val values = registerValue.value
                val model = snapshot.model
                KtMicroCodec.requireGlobalGainStep(i)
                // A non-null writeBlocker stops the write, and the blocker itself becomes the
                // failure message.
                require(snapshot.writeBlocker == null) { requireNotNull(snapshot.writeBlocker) }
                require(model in KtMicroCatalog.models) { "Unqualified KT model" }
                // A known layout holds the step in the first byte and zeros after it.
                val currentStep: Int? =
                    if (registerValue.register != 59) {
                        null
                    } else {
                        // For example, [7, 0, 0, 0] gives step 7, while [7, 1, 0, 0], [0, 0, 0, 0]
                        // or [16, 0, 0, 0] give null and fail before anything is written.
                        values[0].takeIf { it in 1..15 && values.drop(1).all { it == 0 } }
                    }
                require(currentStep != null) {
                    "Global Gain (0x3B) reads " + KtMicroCodec.hexBytes(values) +
                        ", not a step 1-15: the layout is not the one Contour knows, nothing written"
                }
                // A request for the step the device already holds is refused, so no frames are
                // sent for it.
                require(currentStep != i) { "Global Gain on " + model.productName + " is already step " + i }
                // The payload uses the same layout that was accepted above, step first and then
                // three zeros, and the same list is recorded as the expected value of register 59.
                val payload = listOf(i, 0, 0, 0)
                val frames = mutableListOf(KtMicroCodec.Frame(4, KtMicroCodec.packet(59, KtMicroCodec.WRITE, payload)))
                frames.add(KtMicroCodec.Frame(8, KtMicroCodec.packet()))
                val map = KtWriteMap(
                    model,
                    snapshot.deviceKey,
                    frames,
                    snapshot.registers.sortedBy { it.register },
                    snapshot.bands,
                    snapshot.eqControl,
                    KtMicroCodec.RegisterValue(59, payload),
                )
                repo.lastRead = map
                repo.run(map)
                // The result comes from DacClient.savePending for this session, with the start
                // time taken before any port was built.
                return DacClient.savePending(repo, transportStartedMs)
            }
            1 -> {
                val target = handle.target
                val moondrop = checkNotNull(target.moondrop) { "No EQ index on " + target.caps.name }
                UsbLog.line("switch: " + target.caps.name + " back to EQ index " + i)
                val repo = FamilySession(moondrop, WalkPlayPort(transport, handle))
                // The value selectEqIndex returns is cast to Number and returned as the confirmed
                // index; checkSession runs after the guarded call and before that confirmation is
                // logged.
                val confirmed = (repo.io.guarded { repo.selectEqIndex(i) } as Number).toInt()
                transport.checkSession()
                UsbLog.line("switch: EQ index " + confirmed + " confirmed")
                return confirmed
            }
            2 -> {
                val transportStartedMs = SystemClock.elapsedRealtime()
                val nativeSession = DacClient.nativeSession(handle.target, handle, transport)
                val confirmed = (nativeSession.guarded { nativeSession.switchSlot(i) } as Number).toInt()
                transport.checkSession()
                val elapsedMs = SystemClock.elapsedRealtime() - transportStartedMs
                UsbLog.line("switch: slot " + i + " confirmed " + confirmed + ", " + elapsedMs + " ms")
                return confirmed
            }
            else -> {
                val target = handle.target
                val transportStartedMs = SystemClock.elapsedRealtime()
                UsbLog.line("native read: switch to slot " + i)
                val nativeSession = DacClient.nativeSession(target, handle, transport)
                // switchAndRead changes to slot i and returns a state whose raw values and codec
                // feed both the log line and the snapshot.
                val state = nativeSession.guarded { nativeSession.switchAndRead(i) }
                transport.checkSession()
                val name = target.caps.name
                val raw = state.raw
                val activeSlot = raw.activeSlot
                val codec = state.codec
                // Preamp in dB is (preampTenths - offsetTenths) / 10, so a raw 35 with an offset
                // of 60 logs -2.5 dB.
                UsbLog.line("read: " + name + ", slot " + activeSlot + ", preamp " + ((raw.preampTenths - codec.offsetTenths) / 10.0) + " dB")
                return DacClient.nativeSnapshot(target, state, SystemClock.elapsedRealtime() - transportStartedMs)
            }
        }
    }
}
