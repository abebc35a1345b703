/*
 * Writes one Moondrop gain register on a DAC over the given HID transport and reports whether the
 * device readback matched. The write runs guarded inside a FamilySession built on a WalkPlayPort,
 * the transport session is checked afterwards, and the readback snapshot becomes the family
 * snapshot in the WriteResult.
 */
package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.native_.Dawn
import android.os.SystemClock

import io.github.talvinor.contour.core.native_.FamilySession

import io.github.talvinor.contour.core.native_.FamilyState
import io.github.talvinor.contour.core.native_.MoondropCodec
import io.github.talvinor.contour.core.native_.WriteOutcome

class DacClientGainWrite(
    private val client: DacClient,
    private val handle: DacHandle,
    private val register: MoondropCodec.GainRegister,
    private val gain: Double,
) : Function1<HidTransport, WriteResult> {
    override fun invoke(transport: HidTransport): WriteResult {
        val target = handle.target
        val moondrop = checkNotNull(target.moondrop) { "No gain writer for " + target.caps.name }
        val transportStartedMs = SystemClock.elapsedRealtime()
        val walkplayPort = WalkPlayPort(transport, handle)
        val repo = FamilySession(moondrop, walkplayPort)
        val name = target.caps.name
        UsbLog.line("write: " + name + " " + register.what + " -> " + gain + " dB")
        // The guarded result is cast to WriteOutcome, and its verified flag, reason and readback
        // drive every step after this one.
        val outcome = repo.io.guarded { repo.writeGain(register, gain) } as WriteOutcome
        transport.checkSession()
        val readback = outcome.readback
        val reason = outcome.reason
        // A write that comes back with no readback fails here instead of returning a result.
        val snapshot = requireNotNull(readback) as MoondropCodec.Snapshot
        val elapsedMs = SystemClock.elapsedRealtime() - transportStartedMs
        val verdict = if (outcome.verified) "VERIFIED" else "MISMATCH"
        val reasonSuffix = if (reason != null) ", $reason" else ""
        UsbLog.line("write: " + verdict + reasonSuffix + ", " + elapsedMs + " ms")
        // A null reason yields an empty list, and elapsedMs runs from before the session was built
        // to after checkSession.
        return WriteResult(
            outcome.verified,
            listOfNotNull(reason),
            elapsedMs,
            0L,
            DacClient.familySnapshot(target, Dawn(moondrop, snapshot), 0L),
        )
    }
}
