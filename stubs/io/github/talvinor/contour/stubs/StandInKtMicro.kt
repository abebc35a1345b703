/*
 * Stand-in: a KT Micro chip (Kiwi Ears Allegro Mini) on the 0x4B report as the app's KtMicroCodec
 * frames it: a register memory that reads answer and writes change, and the save. Not the real
 * firmware.
 */
package io.github.talvinor.contour.stubs

class StandInKtMicro : StandInDac {
    private val replies = ArrayDeque<ByteArray>()

    /** The four bytes of each register; the EQ on and Global Gain at step 13 (0 dB). */
    val registers = HashMap<Int, List<Int>>().apply {
        put(0x24, listOf(3, 0, 0, 0))
        put(0x3B, listOf(13, 0, 0, 0))
    }
    var saves = 0

    override fun receive(report: ByteArray) {
        val p = report.copyOfRange(1, report.size).map { it.toInt() and 0xff }
        when (p[0]) {
            82 -> {
                val value = registers[p[1]] ?: listOf(0, 0, 0, 0)
                replies += ByteArray(64).also { r ->
                    r[0] = 0x4B
                    (listOf(82, p[1], 4) + value).forEachIndexed { i, b -> r[i + 1] = b.toByte() }
                }
            }
            87 -> registers[p[1]] = p.subList(3, 7)
            83 -> saves++
        }
    }

    override fun poll(): ByteArray? = replies.removeFirstOrNull()
}
