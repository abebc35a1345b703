/*
 * Stand-in: a FiiO or SnowSky DAC's native protocol (report 7), as the app's FiioCodec frames it,
 * over a register memory: writes are kept, queries answer what is kept. Not the real firmware.
 */
package io.github.talvinor.contour.stubs

import io.github.talvinor.contour.core.native_.FiioCodec
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.core.native_.SettingRead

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
