/*
 * Stand-in: a FiiO or SnowSky DAC's native protocol (report 7), as the app's FiioCodec frames it,
 * over a register memory: writes are kept, queries answer what is kept. Not the real firmware.
 */
package io.github.talvinor.contour.stubs

import io.github.talvinor.contour.core.native_.FiioCodec
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.core.native_.SettingRead

/**
 * Models the DAC as per-slot memory plus a settings map: receive drops the report ID, stores a
 * frame starting 0xAA in the active slot or settings and echoes it, and answers other frames with
 * a 0xBB frame of the stored value; replies queue, padded to 64 bytes, for poll in order. Unstored
 * settings get no reply.
 */
class StandInFiio(config: FiioConfig) : StandInDac {
    class Slot(var count: Int, var preampTenths: Int, val bands: MutableList<List<Int>>, var name: String)

    private val replies = ArrayDeque<ByteArray>()
    var activeSlot = config.userSlots.min()
    val slots: Map<Int, Slot> = config.userSlots.associateWith { slot ->
        Slot(10, FiioCodec(config).offsetTenths, MutableList(10) { i -> listOf(i, 0, 100, 0, 0, 0, 100, 0) }, "S$slot")
    }

    /** Setting values by read command, from the config's factory values. */
    val settings: MutableMap<Int, Int> = config.settings.mapNotNull { s ->
        val read = s.read as? SettingRead.FiioGet ?: return@mapNotNull null
        config.factoryValues[s.id]?.let { read.command to it }
    }.toMap().toMutableMap()

    /** Set to make the DAC ignore everything. */
    var silent = false

    var resets = 0

    /** A vendor collection with report 7: 63 bytes in and 63 out. */
    override val reportDescriptor: ByteArray = listOf(
        0x06, 0x00, 0xFF, 0x09, 0x01, 0xA1, 0x01, 0x85, 0x07, 0x75, 0x08, 0x95, 63, 0x09, 0x01, 0x81, 0x02,
        0x95, 63, 0x09, 0x01, 0x91, 0x02, 0xC0,
    ).map { it.toByte() }.toByteArray()

    private val factory = config.userSlots.associateWith { slots.getValue(it).let { s -> Triple(s.preampTenths, s.bands.toList(), s.name) } }
    private val factorySettings = settings.toMap()

    override fun receive(report: ByteArray) {
        if (silent) return
        val f = report.drop(1).map { it.toInt() and 0xFF }
        val command = f[4]
        val data = f.subList(6, 6 + f[5])
        val slot = slots[activeSlot]
        if (f[0] == 0xAA) {
            when (command) {
                FiioCodec.SLOT -> activeSlot = data[0]
                FiioCodec.COUNT -> slot?.count = data[0]
                FiioCodec.PREAMP -> slot?.preampTenths = ((data[0] shl 8) or data[1]).toShort().toInt()
                FiioCodec.BAND -> slot?.bands?.set(data[0], data)
                FiioCodec.NAME -> slots[data[0]]?.name = data.drop(1).map { it.toChar() }.joinToString("")
                0x13 -> {}
                0x21 -> {
                    // The factory reset: every USER slot and setting back as shipped.
                    resets++
                    factory.forEach { (n, f) -> slots.getValue(n).apply { preampTenths = f.first; bands.indices.forEach { bands[it] = f.second[it] }; name = f.third } }
                    settings.clear()
                    settings.putAll(factorySettings)
                }
                else -> settings[command] = data[0]
            }
            answer(report.drop(1))
            return
        }
        val value = when (command) {
            FiioCodec.SLOT -> listOf(activeSlot)
            FiioCodec.COUNT -> listOf(slot!!.count)
            FiioCodec.PREAMP -> listOf((slot!!.preampTenths shr 8) and 0xFF, slot.preampTenths and 0xFF)
            FiioCodec.BAND -> slot!!.bands[data[0]]
            FiioCodec.NAME -> listOf(data[0]) + slots.getValue(data[0]).name.map { it.code }
            else -> listOf(settings[command] ?: return)
        }
        answer(listOf(0xBB, 0x0B, 0, 0, command, value.size) + value + 0xEE)
    }

    private fun answer(frame: List<Number>) {
        replies += (byteArrayOf(FiioCodec.REPORT_ID.toByte()) + frame.map { it.toByte() }).copyOf(64)
    }

    override fun poll(): ByteArray? = replies.removeFirstOrNull()
}
