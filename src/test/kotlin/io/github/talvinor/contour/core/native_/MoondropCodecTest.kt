/*
 * Checks MoondropCodec for the DAWN PRO2. planFor checks bands and a preamp and lists what it
 * refuses. writeSteps turns the plan into payloads that must all pass requireSendable. Band
 * replies parsed back must match the plan, and Dawn then holds, matches and imports the profile
 * from a Snapshot. The second test lists the refusals and the payloads that must never be sent.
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

class MoondropCodecTest {
    private val model = MoondropCatalog.dawnPro2
    private val bands = listOf(
        Band("b1", FilterType.PEAK, 1000.0, -3.5, 1.41, true),
        Band("b2", FilterType.LOW_SHELF, 105.0, 4.0, 0.7, true),
        Band("b3", FilterType.HIGH_PASS, 25.0, 0.0, 0.7, true),
    )

    /** What the DAC answers to a band read once [write] is stored on EQ index 7. */
    private fun reply(write: ByteArray) =
        MoondropCodec.Reply("dev", write.copyOf().also { it[0] = 0x80.toByte(); it[2] = 24 })

    @Test
    fun aPlanIsWrittenAndReadsBackTheSame() {
        // An empty refused list means the plan can be written.
        val plan = MoondropCodec.planFor(model, bands, -4.0)
        assertEquals(emptyList<String>(), plan.refused)
        val steps = MoondropCodec.writeSteps(model, plan.bands, -4.0, -512)
        steps.forEach { MoondropCodec.requireSendable(it.payload) }
        // The first step's payload is 1, 15, 1, 7. Payloads 1 to 8 are the band writes parsed
        // below, and payload 10 carries the -4 dB preamp.
        assertEquals(listOf(1, 15, 1, 7), steps.first().payload.map { it.toInt() })
        assertEquals(listOf(1, 35, 2, 0, -4), steps[10].payload.map { it.toInt() })
        // Each of the 8 band write payloads is echoed back as a read reply and parsed for EQ index
        // 7.
        val raws = (0 until 8).map { i -> MoondropCodec.parseBand(reply(steps[1 + i].payload), "dev", model, i, 7, 37) }
        // matches returns a list of issues, and an empty list means every band read back as
        // planned.
        assertEquals(emptyList<String>(), MoondropCodec.matches(plan.bands, 7, raws))
        val snapshot = MoondropCodec.Snapshot(model, 7, raws, MoondropCodec.Gain(-1024), MoondropCodec.Gain(-512), null)
        val dawn = Dawn(model, snapshot)
        val profile = Profile("p", "P", bands = bands, preampDb = -4.0)
        assertTrue(dawn.holds(profile))
        assertTrue(dawn.matches(profile))
        // A preamp 1 dB away from the stored one breaks the match, even though the bands still
        // agree.
        assertFalse(dawn.matches(profile.copy(preampDb = -5.0)))
        val eq = dawn.importExact()!!
        assertEquals(listOf(FilterType.PEAK, FilterType.LOW_SHELF, FilterType.HIGH_PASS), eq.bands.map { it.type })
        assertEquals(105.0, eq.bands[1].freqHz, 0.0)
        // Q 0.7 only matches to 0.005 after the round trip through the device encoding.
        assertEquals(0.7, eq.bands[1].q, 0.005)
        assertEquals(-4.0, eq.preampDb!!, 0.0)
        // on one of the unit's own presets nothing is imported
        assertThrows(IllegalArgumentException::class.java) {
            Dawn(model, MoondropCodec.Snapshot(model, 2, raws, null, MoondropCodec.Gain(0), null)).importExact()
        }
    }

    @Test
    fun refusesWhatTheDawnCannotTake() {
        val plan = MoondropCodec.planFor(
            model, List(8) { bands[0] } + bands[0].copy(gainDb = 13.0) + bands[0].copy(type = FilterType.ALL_PASS), 1.0,
        )
        assertEquals(
            listOf("DAWN PRO2 has 8 bands; 10 given, no truncation", "1.0 dB outside -128.0..0.0 dB"),
            plan.refused,
        )
        assertEquals(
            listOf("Band 1: gain 13.0 dB outside -18.0..12.0 dB", "Band 2: q 20.0 outside 0.1-10.0"),
            MoondropCodec.planFor(model, listOf(bands[0].copy(gainDb = 13.0), bands[0].copy(q = 20.0)), 0.0).refused,
        )
        // Each of these payloads is refused by requireSendable.
        for (never in listOf(byteArrayOf(1, -1), byteArrayOf(1, 5), byteArrayOf(1, 4), byteArrayOf(-128, 0x21), byteArrayOf(1, 1, 1))) {
            assertThrows(IllegalArgumentException::class.java) { MoondropCodec.requireSendable(never) }
        }
    }
}
