/*
 * Stand-in: a Moondrop Dawn Pro 2 on the 0x4B report as the app's MoondropCodec frames it: EQ
 * index, band, gain writes kept and the reads answering what is kept. Not the real firmware.
 */
package io.github.talvinor.contour.stubs

class StandInMoondrop : StandInDac {
    private val replies = ArrayDeque<ByteArray>()

    var activeIndex = 7

    /** Each band's 37-byte write, by index, as the DAC keeps it. */
    val bands = HashMap<Int, ByteArray>()
    var globalGainQ8 = 0
    var preGainQ8 = 0
    var saves = 0

    init {
        for (i in 0 until 8) {
            // A disabled band: type 0, 1 kHz, Q 1.
            bands[i] = ByteArray(37).also { b ->
                b[0] = 1; b[1] = 9; b[2] = 33; b[4] = i.toByte()
                b[27] = 0xE8.toByte(); b[28] = 0x03; b[29] = 0; b[30] = 1
            }
        }
    }

    private fun u(r: ByteArray, i: Int) = r[i].toInt() and 0xff

    private fun reply(vararg payload: Byte) {
        replies += ByteArray(64).also { r ->
            r[0] = 0x4B
            payload.copyInto(r, 1)
        }
    }

    private fun word(q8: Int) = byteArrayOf((q8 and 0xff).toByte(), ((q8 shr 8) and 0xff).toByte())

    override fun receive(report: ByteArray) {
        val p = report.copyOfRange(1, report.size)
        val command = u(p, 1)
        if (u(p, 0) == 0x80) {
            when (command) {
                15 -> reply(0x80.toByte(), 15, 0, activeIndex.toByte())
                9 -> {
                    val band = bands.getValue(u(p, 4)).copyOf()
                    band[0] = 0x80.toByte(); band[2] = 24; band[35] = activeIndex.toByte()
                    reply(*band)
                }
                3 -> reply(0x80.toByte(), 3, 2, *word(globalGainQ8))
                35 -> reply(0x80.toByte(), 35, 2, *word(preGainQ8))
            }
            return
        }
        when (command) {
            15 -> activeIndex = u(p, 3)
            9 -> bands[u(p, 4)] = p.copyOf(37)
            3 -> globalGainQ8 = (u(p, 3) or (u(p, 4) shl 8)).toShort().toInt()
            35 -> preGainQ8 = (u(p, 3) or (u(p, 4) shl 8)).toShort().toInt()
            1 -> saves++
        }
    }

    override fun poll(): ByteArray? = replies.removeFirstOrNull()
}
