/*
 * Sends reports to a WalkPlay DAC through a port and reads settings and snapshots back, refusing
 * any report that a set of byte rules forbids. Every outgoing report goes through checked, which
 * returns when the report passes and throws when one rule matches; payload then strips the leading
 * byte before the port sees it. request retries timed-out replies up to three times, and readValue
 * builds setting reads on it, turning a final no-answer into null; resetBackup and the write path
 * build on readValue. mismatches compares a plan against a snapshot read back, and plannedFrames
 * estimates how many frames a write takes.
 */
package io.github.talvinor.contour.core.native_

import androidx.compose.ui.node.LayoutNodeLambda3
import androidx.lifecycle.WeakReference

import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.usb.WalkPlayPort

import java.io.IOException

/**
 * One session on a WalkPlay DAC. Every report passes [checked] before it reaches
 * the port.
 */
class WalkPlaySession(val profile: WalkPlayProfile, port: WalkPlayPort) {
    var lastSlot: Int? = null

    val port = WeakReference(port)

    /**
     * Read by checked: the 01 05 steps 1..4 pass only while this is RESET, and on a TRN profile so
     * do non-zero-free 01 05 and 01 17 reports.
     */
    var context: WalkPlayGuard.Context = WalkPlayGuard.Context.NORMAL

    /** Refuses a report that must never reach the DAC. */
    fun checked(report: ByteArray) {
        // payload throws unless the report is 64 bytes with the report id, so a malformed report
        // is refused before any rule runs; every index below is a payload position, one less than
        // in the report.
        val bytes = payload(report)
        // Copied once so every rule in this check sees the same context even if the field changes
        // meanwhile.
        val context = context
        val name = profile.name
        val group = WalkPlayGuard.u(0, bytes)
        val command = WalkPlayGuard.u(1, bytes)
        val reason: String? = run {
            // A report that matches another class's reset or probe byte for byte.
            for (candidate in WalkPlayGuard.CANDIDATES) {
                // A candidate matches as a prefix: only its own positions are compared, so longer
                // reports that start with it are refused too.
                if (candidate.indices.all { WalkPlayGuard.u(it, bytes) == candidate[it] }) {
                    return@run "reset/probe candidate of another WalkPlay class (${
                        candidate.joinToString(" ") { "%02x".format(it) }
                    }): never sent"
                }
            }
            if (group == 0x01) {
                if (command in WalkPlayGuard.CB1300D_WRITES) {
                    return@run "0x%02x is a CB1300D frame: never sent".format(command)
                }
                if (command == 0xff) return@run "01 FF is the firmware update: never sent"
                if (command == 0x1b) return@run "01 1B (noise reduction) is disabled for class CB: never sent"
                val protocol = profile.protocol
                val trn = protocol == DeviceProtocol.TRN
                val reset = WalkPlayGuard.Context.RESET
                when (command) {
                    0x02 -> if (protocol == DeviceProtocol.MAX) {
                        return@run "01 02 (mic) is not a setting of $name"
                    }
                    0x03 -> {
                        // Read as a signed byte, so values 0x80..0xff count as negative and pass;
                        // a positive value passes only when the profile's preampMaxDb is above 0.
                        val preamp: Byte = bytes.getOrNull(4) ?: 0
                        if (preamp > 0 && profile.preampMaxDb <= 0) {
                            return@run "a positive preamp ($preamp dB) is not verified on a unit: never sent"
                        }
                    }
                    0x05 -> {
                        val step = WalkPlayGuard.u(2, bytes)
                        // With && binding tighter than ||: step 2 outside RESET is refused, step 0
                        // passes except on TRN outside RESET, and step 5 is refused in every
                        // context.
                        if (step in 1..4) {
                            if (context != reset) {
                                return@run "01 05 0$step is the factory reset's: sent only inside a confirmed reset"
                            }
                        } else if (step != 0 || trn && context != reset) {
                            return@run "01 05 %02x is not a step of $name's write".format(step)
                        }
                    }
                    0x11, 0x19, 0x1d, 0x16 -> if (!trn) {
                        return@run "0x%02x is not a setting of $name (WalkPlay shows it for SchemeNo16 only)"
                            .format(command)
                    }
                    // Same rule as the 01 05 else branch: a non-zero byte is always refused, and a
                    // zero byte is refused on TRN outside RESET.
                    0x17 -> if (WalkPlayGuard.u(2, bytes) != 0 || trn && context != reset) {
                        return@run "01 17 is not a step of $name's write"
                    }
                }
            } else if (group == 0x80 && command in WalkPlayGuard.CB1300D_READS) {
                return@run "0x%02x is a CB1300D read: never sent".format(command)
            }
            null
        }
        // Throws IllegalArgumentException, so neither send nor request reaches the port with a
        // refused report.
        require(reason == null) { "Refused, never sent: $reason" }
    }

    fun mismatches(ready: DevicePlan.Ready, snapshot: WalkPlaySnapshot, slot: Int): ArrayList<String> {
        val list = ArrayList<String>()
        ready.bands.forEachIndexed { index, write ->
            val wrote = write.registers()
            val read = snapshot.bands[index].registers
            if (wrote != read) {
                list.add("band ${index + 1}: wrote $wrote, read $read")
            }
        }
        if (snapshot.preampDb != ready.preampDb) {
            list.add("preamp: wrote ${ready.preampDb}, read ${snapshot.preampDb}")
        }
        // The slot is compared only for experimental protocols; for the others it is never part of
        // the result.
        if (profile.protocol.experimental) {
            if (snapshot.slot != slot) {
                list.add("slot: wrote $slot, read ${snapshot.slot}")
            }
        }
        return list
    }

    fun plannedFrames(ready: DevicePlan.Ready): Int {
        // Worked case: non-experimental, 10 bands, a 20-frame writeSequence gives 10 + (20 + 2) +
        // 3 = 35.
        val extra = if (profile.protocol.experimental) profile.bands + 3 else 2
        // If writeSequence throws, the estimate falls back to the plan's band count plus 8, e.g.
        // 18 for 10 bands.
        val writes = runCatching { profile.protocol.writeSequence(ready, 0).size }
            .getOrDefault(ready.bands.size + 8)
        return profile.bands + (writes + extra) + 3
    }

    fun read(): WalkPlaySnapshot = port.guarded { LayoutNodeLambda3(this, 16).invoke() } as WalkPlaySnapshot

    /** [setting] as read from the DAC, its value null when there was no answer. */
    fun readSetting(setting: DacSetting) = SettingReading(setting.id, readValue(setting), null)

    /** Writes setting [id] and reads it back; the mic write is followed by the save report. */
    fun commit(id: String, value: Int, isMic: Boolean): WriteOutcome = checkNotNull(WriteSetting(this, id, value, isMic).invoke())

    /** Everything a factory reset may change: the active slot's bands and preamp, and each setting. */
    fun resetBackup(takenAtMs: Long): WalkPlayResetBackup {
        val snapshot = read()
        // Insertion order keeps the settings in the profile's order; a setting with no answer goes
        // to unread instead of failing the backup, but other IOExceptions from readValue still
        // propagate.
        val settings = LinkedHashMap<String, Int>()
        val unread = ArrayList<String>()
        for (setting in WalkPlaySettings.of(profile)) {
            readValue(setting)?.let { settings[setting.id] = it } ?: unread.add(setting.id)
        }
        return WalkPlayResetBackup(profile.id, takenAtMs, snapshot.firmware, snapshot.slot, snapshot.preampDb,
            snapshot.bands.map { it.registers }, settings, unread)
    }

    /**
     * Reads [setting] from the DAC; null when the DAC did not answer or the reply
     * cannot be decoded.
     */
    fun readValue(setting: DacSetting): Int? = try {
        val label = setting.label
        when (setting.id) {
            "balance" -> {
                val requests = WalkPlaySettings.readRequests(setting)
                val left = request(requests[0], "$label channel 0") {
                    WalkPlaySettings.isReply(setting, it, 0)
                }
                val right = request(requests[1], "$label channel 1") {
                    WalkPlaySettings.isReply(setting, it, 1)
                }
                // The balance is channel 0's value less channel 1's.
                WalkPlaySettings.balanceDecode(left) - WalkPlaySettings.balanceDecode(right)
            }
            else -> {
                // single() throws unless readRequests yields exactly one report for a non-balance
                // setting.
                val reply = request(WalkPlaySettings.readRequests(setting).single(), label) {
                    WalkPlaySettings.isReply(setting, it, null)
                }
                (setting.read as? SettingRead.WalkPlayGet)?.let { it.decode(reply) as Int? }
            }
        }
    } catch (e: IOException) {
        // Only a DAC that never answered reads as no value; other failures propagate.
        if (e.message?.startsWith("the DAC did not answer") == true) null else throw e
    }

    /**
     * Sends [report] and waits for a reply that [isReply] accepts, trying up to three
     * times while the reply times out.
     */
    fun request(report: ByteArray, what: String, isReply: (ByteArray) -> Boolean): ByteArray {
        // Checked once, before the retries, so every attempt sends the same approved payload.
        checked(report)
        var last: IOException? = null
        repeat(3) {
            try {
                // The reply is prefixed with 75, the same leading byte payload strips, so isReply
                // and callers see it laid out like a full report.
                val reply = port.request(payload(report)) { isReply(byteArrayOf(75) + it) }
                return byteArrayOf(75) + reply
            } catch (e: IOException) {
                last = e
                // Any failure other than a reply timeout ends the request at once; only timeouts
                // use up another attempt.
                if (!WeakReference.isReplyTimeout(e)) throw e
            }
        }
        // readValue recognises this message prefix to return null, so the two must stay in step;
        // the last timeout is kept as the cause.
        throw IOException("the DAC did not answer $what", last)
    }

    fun send(report: ByteArray) {
        checked(report)
        port.send(payload(report))
    }

    companion object {
        /** The report without its leading 0x4B byte. */
        @JvmStatic
        fun payload(report: ByteArray): ByteArray {
            require(report.size == 64 && (report[0].toInt() and 0xff) == WalkPlay.REPORT_ID) { "Not a 64-byte WalkPlay report" }
            return report.copyOfRange(1, report.size)
        }
    }
}
