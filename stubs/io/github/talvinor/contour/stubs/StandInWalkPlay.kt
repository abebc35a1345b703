/*
 * Stand-in: a WalkPlay DAC (report 0x4B) as the app frames it: band, preamp and setting writes
 * are kept in its RAM and the reads answer what is kept there; a save copies the bands to [saved];
 * the factory reset steps clear it. Not the real firmware.
 */
package io.github.talvinor.contour.stubs

import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.WalkPlay

class StandInWalkPlay(private val protocol: DeviceProtocol, private val version: String = "V1.2.3") : StandInDac {
    private val replies = ArrayDeque<ByteArray>()

    /** Each band as its read reply holds it, by index. */
    val bands = HashMap<Int, ByteArray>()

    /** The bands as the last save left them. */
    val saved = HashMap<Int, ByteArray>()
    var slot = 0
    var preamp = 0
    var saves = 0
    var resets = 0

    /** Setting values by read command; balance attenuation by channel. */
    val settings = HashMap<Int, Int>()
    val balance = IntArray(2)

    /** Set to make the DAC ignore everything. */
    var silent = false

    init {
        factory()
    }

    private fun factory() {
        bands.clear()
        for (i in 0 until protocol.caps.bands) store(WalkPlay.bandWriteReport(protocol.flatBand(i), slot, protocol.data.bandLen.toInt()))
        saved.clear()
        saved.putAll(bands)
        preamp = 0
        settings.clear()
        balance.fill(0)
    }

    private fun store(write: ByteArray) {
        bands[write[5].toInt() and 0xff] = write.copyOf().also { it[1] = 0x80.toByte() }
    }

    private fun u(r: ByteArray, i: Int) = r[i].toInt() and 0xff

    override fun receive(report: ByteArray) {
        if (silent) return
        val r = report.copyOf(64)
        val command = u(r, 2)
        if (u(r, 1) == 0x80) {
            replies += when (command) {
                0x0C -> WalkPlay.report(0x80, 0x0C, version.length, *version.map { it.code }.toIntArray())
                0x09 -> (bands[u(r, 5)] ?: return).copyOf().also { it[36] = slot.toByte() }
                0x03 -> WalkPlay.report(0x80, 0x03, 2, 0, preamp)
                22 -> WalkPlay.report(0x80, 22, 4, u(r, 4), 0, balance[u(r, 4) and 1], 0)
                else -> WalkPlay.report(0x80, command, 1, settings[command] ?: 0)
            }
            return
        }
        when (command) {
            0x09 -> {
                store(r)
                slot = u(r, 36)
            }
            0x03 -> preamp = r[5].toInt()
            0x05 -> if (u(r, 3) == 4) { factory(); resets++ }
            0x01, 0x17 -> {
                saves++
                saved.clear()
                saved.putAll(bands)
            }
            0x11 -> settings[17] = u(r, 4) - 1
            0x1D -> settings[29] = u(r, 4)
            0x19 -> settings[25] = u(r, 4)
            0x16 -> balance[u(r, 4) and 1] = u(r, 6)
        }
    }

    override fun poll(): ByteArray? = replies.removeFirstOrNull()
}
