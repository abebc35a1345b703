package io.github.talvinor.contour.core.native_

import android.os.SystemClock
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.ui.sheets.AppSheetsLambda2
import io.github.talvinor.contour.usb.HidTransport
import java.io.IOException

/**
 * One session on a FiiO or SnowSky DAC: its native frames (report 7) through [port], the session
 * guard around every exchange. Replies are the frames [FiioCodec.settingReply] takes.
 */
class NativeSession(val target: DeviceTarget, transport: HidTransport) {
    private val config: FiioConfig = requireNotNull(target.fiio) { "${target.caps.name} is not a FiiO DAC" }
    private val codec = FiioCodec(config)

    /** The native report 7 of [transport]; [guard] runs the session guard. */
    class Port(private val transport: HidTransport) : NativePort {
        fun guard() = transport.checkSession()

        override fun send(report: Int, payload: ByteArray) = transport.sendNative(report, payload)

        override fun request(report: Int, payload: ByteArray, accept: (ByteArray) -> Boolean): ByteArray =
            transport.requestNative(report, payload, accept)
    }

    val port = Port(transport)

    /** SnowSky's input must be quiet before each exchange. */
    private val exchange = if (!config.snowskyExchange) null else FiioMelodyExchange(
        63, { port.guard() }, { SystemClock.elapsedRealtime() }, { port.send(FiioCodec.REPORT_ID, it) },
        { transport.receive(it) }, config.shortName ?: config.productName,
    )

    fun codec(): FiioCodec = codec

    fun <T> guarded(block: () -> T): T {
        port.guard()
        val result = block()
        port.guard()
        return result
    }

    fun pause(ms: Int) {
        port.guard()
        Thread.sleep(ms.toLong())
        port.guard()
    }

    /** Sends [payload] and returns the first reply [accept] takes. */
    fun request(payload: ByteArray, accept: (ByteArray) -> Boolean): ByteArray {
        exchange?.drain()
        return port.request(FiioCodec.REPORT_ID, payload, accept)
    }

    /** The DAC's answer to [frame], a query of [command]. */
    private fun ask(frame: FiioFrame, command: Int): ByteArray =
        request(frame.payload()) { runCatching { FiioCodec.settingReply(it, command, 0, false) }.isSuccess }
            .let { FiioCodec.settingReply(it, command, 0, false) }

    private fun data(reply: ByteArray) = reply.copyOfRange(6, 6 + (reply[5].toInt() and 0xFF)).map { it.toInt() and 0xFF }

    /** Sends a write and waits for the DAC's echo of it; [check] also compares the echo's data. */
    fun writeAndConsumeEcho(frame: FiioFrame, check: Boolean) {
        val sent = frame.payload()
        val command = sent[4].toInt() and 0xFF
        val echo = request(sent) { runCatching { FiioCodec.settingReply(it, command, 0, true) }.isSuccess }
        if (check && !FiioCodec.settingReply(echo, command, 0, true).contentEquals(sent)) {
            throw IOException("The DAC echoed another write of 0x%02x".format(command))
        }
    }

    /** The slot the DAC is on. */
    private fun activeSlot(): Int = data(ask(codec.querySetting(FiioCodec.SLOT), FiioCodec.SLOT))[0]

    /** The active slot, its band count, preamp and bands. */
    fun readFiio(codec: FiioCodec): NativeState.Fiio {
        val slot = activeSlot()
        val count = data(ask(codec.querySetting(FiioCodec.COUNT), FiioCodec.COUNT))[0]
        val preamp = data(ask(codec.querySetting(FiioCodec.PREAMP), FiioCodec.PREAMP)).let { ((it[0] shl 8) or it[1]).toShort().toInt() }
        val bands = (0 until count).map { i ->
            val d = data(ask(codec.querySetting(FiioCodec.BAND, i), FiioCodec.BAND))
            require(d[0] == i) { "Band $i answered as band ${d[0]}" }
            FiioRegisters(i, (d[1] shl 8) or d[2], ((d[3] shl 8) or d[4]).toShort().toInt(), (d[5] shl 8) or d[6], d[7])
        }
        return NativeState.Fiio(codec, FiioSnapshot(config.productName, slot, count, preamp, bands))
    }

    /** Selects [slot] and returns the slot the DAC then reports. */
    fun switchSlot(slot: Int): Int {
        writeAndConsumeEcho(codec.writeSetting(FiioCodec.SLOT, slot), true)
        pause(config.writeGapMs)
        return activeSlot()
    }

    fun switchAndRead(slot: Int): NativeState.Fiio {
        val now = switchSlot(slot)
        check(now == slot) { "The DAC stayed on slot $now" }
        return readFiio(codec)
    }

    /** Writes [profile] into [slot] (the active one when null), saves it and reads it back. */
    fun write(profile: Profile, slot: Int?, progress: ((Int, Int) -> Unit)?): NativeWriteResult {
        val plan = codec.planOnExplicitSend(slot ?: activeSlot(), profile)
        writeAndConsumeEcho(plan.selection, true)
        val selected = data(ask(plan.selectionVerification, FiioCodec.SLOT))[0]
        check(selected == plan.targetSlot) { "The DAC stayed on slot $selected; nothing written" }
        plan.writes.forEachIndexed { i, frame ->
            writeAndConsumeEcho(frame, true)
            progress?.invoke(i + 1, plan.writes.size)
        }
        writeAndConsumeEcho(plan.save, true)
        pause(plan.delayAfterSaveMs.toInt())
        val read = readFiio(codec)
        val verified = codec.matches(plan.expected, read.raw)
        return NativeWriteResult(verified, if (verified) null else "the DAC reads another EQ than was written", read)
    }

    /** [setting]'s value, or null when the DAC does not answer or the reply does not decode. */
    fun readValue(codec: FiioCodec, setting: DacSetting, log: (String) -> Unit): Int? {
        val read = setting.read as? SettingRead.FiioGet ?: return null
        return try {
            read.decode(ask(codec.querySetting(read.command), read.command)) as Int?
        } catch (e: IOException) {
            if (!isReplyTimeout(e)) throw e
            log("${setting.label}: no reply")
            null
        }
    }

    /** Writes [value] to [setting] as the config admits it, then reads it back. */
    fun writeOne(codec: FiioCodec, setting: DacSetting, value: Int, log: (String) -> Unit): SettingWriteOutcome {
        val command = DacWrite.checkSetting(config, setting)
        DacWrite.checkValue(setting, value)
        writeAndConsumeEcho(codec.writeSetting(command, value), true)
        pause(config.writeGapMs)
        val read = readValue(codec, setting, log)
        log("${setting.label}: wrote $value, reads ${read ?: "nothing"}")
        return when (read) {
            null -> SettingWriteOutcome.NoReply
            value -> SettingWriteOutcome.Verified
            else -> SettingWriteOutcome.Mismatch(read)
        }
    }

    /** Writes [value] to the setting [id]. */
    fun cycle(id: String, value: Int, log: (String) -> Unit): SettingWriteOutcome =
        writeOne(codec, config.settings.first { it.id == id }, value, log)

    /** Every setting of the config that reads. */
    fun readSettings(log: (String) -> Unit): List<SettingReading> = config.settings.mapNotNull { s ->
        readValue(codec, s, log)?.let { SettingReading(s.id, it, s.valueText?.invoke(it)) }
    }

    fun readName(codec: FiioCodec, slot: Int): String =
        data(ask(codec.querySetting(FiioCodec.NAME, slot), FiioCodec.NAME)).drop(1).map { it.toChar() }.joinToString("")

    /** Names [slot] once the DAC answers a name read, and returns the name it then reads (replies that time out are retried). */
    fun renamePreset(name: String, slot: Int): String = AppSheetsLambda2(1, slot, this, name)() as String

    /** Every USER slot, its name where the model has names, and the settings; back on the active slot at the end. */
    fun snapshotForReset(log: (String) -> Unit, takenAtMs: Long): FiioResetBackup {
        val active = activeSlot()
        val slots = config.userSlots.sorted().map { slot ->
            val raw = switchAndRead(slot).raw
            FiioSlotBackup(slot, if (config.userSlotNames) readName(codec, slot) else null, raw)
        }
        if (switchSlot(active) != active) log("reset backup: the DAC did not go back to slot $active")
        val values = config.settings.associate { it.id to readValue(codec, it, log) }
        return FiioResetBackup(
            config.productName, takenAtMs, active, slots,
            values.filterValues { it != null }.mapValues { it.value!! }, values.filterValues { it == null }.keys.toList(),
        )
    }

    companion object {
        @JvmStatic
        fun isReplyTimeout(e: IOException): Boolean = e.message?.startsWith("Native request timed out") == true
    }
}
