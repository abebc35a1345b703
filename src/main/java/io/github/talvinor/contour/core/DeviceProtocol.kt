package io.github.talvinor.contour.core

import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.core.devices.WalkPlayData

/** The WalkPlay protocol variants. */
enum class DeviceProtocol(@JvmField val data: WalkPlayData) {
    MICRO(GeneratedDevices.CRINEAR_PROTOCOL_MICRO),
    MAX(GeneratedDevices.CRINEAR_PROTOCOL_MAX),
    TRN(GeneratedDevices.TRN_BLACK_PEARL);

    /** One report of a write and the pause after it. */
    class WriteStep(val report: ByteArray, val delayAfterMs: Long)

    val caps: DeviceCapabilities = data.caps()

    /** The highest preamp, in whole dB. */
    val preampMax: Int get() = data.preampMaxDb

    /** TRN's writes are not proven on a unit: every slot is written and the slot read back too. */
    val experimental: Boolean get() = this == TRN

    fun plan(bands: List<Band>, preampDb: Double?): DevicePlan = ProtocolMicro.plan(bands, preampDb, caps, preampMax, ::flatBand)

    fun matches(ready: DevicePlan.Ready, registers: List<WalkPlay.Registers?>, preampDb: Int): Boolean =
        ProtocolMicro.matches(ready, registers, preampDb)

    /** The factory-flat band at [index]. */
    fun flatBand(index: Int): WalkPlay.BandWrite {
        val flat = data.factoryFlat[index]
        return WalkPlay.BandWrite(index, flat.freqHz, 0.0, flat.q, WalkPlay.typeCode(FilterType.PEAK), caps.coefficientRateHz)
    }

    fun isReply(command: Int, frame: ByteArray): Boolean = WalkPlay.isReply(command, frame)

    fun isBandReply(index: Int, frame: ByteArray): Boolean =
        WalkPlay.isReply(0x09, frame) && frame.size > 5 && (frame[5].toInt() and 0xff) == index

    fun parseBand(index: Int, frame: ByteArray): WalkPlay.DeviceBand = WalkPlay.parseBand(index, frame)

    /** The reports that write [ready] into [slot]: each band, the preamp, then apply and save. */
    fun writeSequence(ready: DevicePlan.Ready, slot: Int): List<WriteStep> = buildList {
        for (band in ready.bands) add(WriteStep(WalkPlay.bandWriteReport(band, slot, data.bandLen.toInt()), 20))
        add(WriteStep(WalkPlay.report(0x01, 0x03, 2, 0, ready.preampDb), 20))
        if (this@DeviceProtocol == TRN) {
            add(WriteStep(WalkPlay.report(0x01, 0x01, 0), 200))
        } else {
            add(WriteStep(WalkPlay.report(0x01, 0x05, 0), 50))
            add(WriteStep(WalkPlay.report(0x01, 0x17, 0), 200))
        }
    }
}
