/*
 * Checks KtMicroCodec against a register map that acts like the chip: written registers keep their
 * 4 bytes, and reads answer with the stored bytes. A profile is compiled into write frames and
 * applied to the map, and then a fresh read shows that Allegro holds, matches and imports it.
 * Further tests show which profiles compile refuses and how globalGainText labels gain steps.
 */
package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class KtMicroCodecTest {
    private val model = KtMicroCatalog.models.first()

    /** The chip's registers: writes are kept, reads answer what is kept, as the DAC does. */
    private val registers = HashMap<Int, List<Int>>().apply {
        // Register 0x24 starts with the EQ switched on. Every band's frequency register and gain/Q
        // register start from fixed values, so the first read has zero gain on every band.
        put(0x24, listOf(KtMicroCodec.EQ_ON, 0, 0, 0))
        model.registers.bands.forEach { put(it.frequencyRegister, listOf(100, 0, 0, 0)); put(it.gainQRegister, listOf(0, 0, 0xE8, 3)) }
    }

    private fun answer(frame: ByteArray): MoondropCodec.Reply {
        // Byte 1 of a query names the register. getValue throws for a register not in the map, so
        // a query outside the model's registers fails the test.
        val register = frame[1].toInt() and 0xFF
        return MoondropCodec.Reply("dev", KtMicroCodec.packet(register, KtMicroCodec.READ, registers.getValue(register)))
    }

    /**
     * Answers every read query from the map and builds a snapshot from the replies, in query
     * order.
     */
    private fun read() = KtMicroCodec.snapshot(model, "dev", KtMicroCodec.readQueries(model).map(::answer))

    @Test
    fun aProfileIsWrittenToTheRegistersAndReadsBackTheSame() {
        val profile = Profile("p", "P", bands = listOf(Band("b1", FilterType.PEAK, 1000.0, -3.5, 1.41, true), Band("b2", FilterType.PEAK, 8000.0, 2.0, 0.7, true)), preampDb = 0.0)
        val before = read()
        assertEquals(emptyList<Int>(), before.bands.map { it.gainTenths }.filter { it != 0 })
        // The default registers do not hold the profile yet.
        assertFalse(Allegro(model, before, null).holds(profile))
        val map = KtMicroCodec.compile(profile, before, null)
        // The result has 11 frames. Only the first 10 are applied to the register map, and the
        // last one is left out.
        assertEquals(11, map.frames.size)
        for (frame in map.frames.dropLast(1)) {
            val p = frame.payload
            assertEquals(KtMicroCodec.WRITE, p[0].toInt())
            // A write payload starts with WRITE, and byte 1 names the register. Bytes 3 to 6
            // become the register's four stored bytes, read unsigned.
            registers[p[1].toInt() and 0xFF] = (3..6).map { p[it].toInt() and 0xFF }
        }
        val after = read()
        val allegro = Allegro(model, after, null)
        assertTrue(allegro.holds(profile))
        assertTrue(allegro.matches(profile))
        val eq = allegro.importExact()!!
        assertEquals(listOf(1000.0, 8000.0), eq.bands.map { it.freqHz })
        assertEquals(listOf(-3.5, 2.0), eq.bands.map { it.gainDb })
        // Q 1.41 reads back exactly, with no tolerance.
        assertEquals(1.41, eq.bands[0].q, 0.0)
        // with the EQ switched off the bands are held but not matched
        registers[0x24] = listOf(0, 0, 0, 0)
        assertFalse(Allegro(model, read(), null).matches(profile))
    }

    @Test
    fun refusesWhatTheChipCannotTake() {
        val snapshot = read()
        fun compile(vararg bands: Band, preamp: Double = 0.0) =
            KtMicroCodec.compile(Profile("p", "P", bands = bands.toList(), preampDb = preamp), snapshot, null)
        val peak = Band("b1", FilterType.PEAK, 1000.0, 3.0, 1.0, true)
        // The chip refuses each of these: a low shelf, a 12.5 dB gain, six bands, and a -3 dB
        // preamp.
        assertThrows(IllegalArgumentException::class.java) { compile(peak.copy(type = FilterType.LOW_SHELF)) }
        assertThrows(IllegalArgumentException::class.java) { compile(peak.copy(gainDb = 12.5)) }
        assertThrows(IllegalArgumentException::class.java) { compile(*Array(6) { peak }) }
        assertThrows(IllegalArgumentException::class.java) { compile(peak, preamp = -3.0) }
        // Step 13 is 0.0 dB and step 1 is -18.0 dB, so each step is 1.5 dB; step 15 is +3.0. Step
        // 16 is shown as the bare number.
        assertEquals(listOf("-18.0", "0.0", "+3.0", "16"), listOf(1, 13, 15, 16).map(::globalGainText))
    }
}
