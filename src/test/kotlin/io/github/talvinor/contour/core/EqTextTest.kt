/*
 * Covers parseImportedEq. It reads APO filter text first and falls back to EqByEar-style JSON when
 * the text is not APO. It also checks that text written by ApoText.formatProfile parses back to
 * the same bands and preamp, and how dropEmptyToFit trims bands to a limit.
 */
package io.github.talvinor.contour.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EqTextTest {
    @Test
    fun importsApoText() {
        // Filter 4 has an unknown type, XX, and is dropped. The OFF filter is kept as a disabled
        // band, and the HPQ line without a gain gets 0.0 dB. Ids are numbered b1, b2, b3 over the
        // kept filters only.
        val eq = parseImportedEq(
            "Preamp: -6.5 dB\nFilter 1: ON PK Fc 100 Hz Gain 3 dB Q 1.41\n" +
                "Filter 2: OFF LSC Fc 105 Hz Gain -2.5 dB Q 0.7\nFilter 3: ON HPQ Fc 20 Hz Q 0.71\nFilter 4: ON XX Fc 1 Hz\n",
        )!!
        assertEquals(-6.5, eq.preampDb!!, 0.0)
        assertEquals(
            listOf(
                Band("b1", FilterType.PEAK, 100.0, 3.0, 1.41, true),
                Band("b2", FilterType.LOW_SHELF, 105.0, -2.5, 0.7, false),
                Band("b3", FilterType.HIGH_PASS, 20.0, 0.0, 0.71, true),
            ),
            eq.bands,
        )
    }

    @Test
    fun importsEqByEarJsonWhenTheTextIsNotApo() {
        val eq = parseImportedEq(
            """{"bands":[{"type":"peaking","fc":1000,"gain":-4,"q":2},{"type":"odd","fc":5},""" +
                """{"type":"lowpass","fc":9000,"gain":6}],"preampDb":-3,"preampAuto":true,"extra":1}""",
        )!!
        // The JSON gives preampDb -3, but the imported preamp is null.
        assertNull(eq.preampDb)
        assertEquals(listOf(FilterType.PEAK, FilterType.LOW_PASS), eq.bands.map { it.type })
        // The band of type "odd" is dropped, and ids are renumbered over the kept bands, so the
        // low-pass band becomes b2.
        assertEquals(listOf("b1", "b2"), eq.bands.map { it.id })
        // The low-pass entry has no "gain" key, which gives 0.0 dB.
        assertEquals(0.0, eq.bands[1].gainDb, 0.0)
    }

    @Test
    fun blankOrUnreadableTextGivesNull() {
        assertNull(parseImportedEq(null))
        assertNull(parseImportedEq("  \n"))
        assertNull(parseImportedEq("hello"))
        // Valid JSON with an empty band list is refused, just as text with no filter lines is.
        assertNull(parseImportedEq("""{"bands":[]}"""))
    }

    @Test
    fun exportedTextReadsBackToTheSameBands() {
        val bands = listOf(
            Band("b1", FilterType.PEAK, 62.5, 4.25, 0.9, true),
            Band("b2", FilterType.HIGH_SHELF, 8000.0, -3.0, 0.707, false),
            Band("b3", FilterType.LOW_PASS, 18000.0, 0.0, 0.5, true),
        )
        val text = ApoText.formatProfile(Profile("p", "Mine", bands = bands, preampDb = -4.0))
        // The whole-dB preamp -4.0 is written as "-4", while 62.5 Hz and 4.25 dB keep their
        // decimals.
        assertTrue(text, text.startsWith("Preamp: -4 dB\nFilter 1: ON PK Fc 62.5 Hz Gain 4.25 dB Q 0.9\n"))
        val back = parseImportedEq(text)!!
        // The round trip keeps the disabled band's OFF state and gives back the ids b1 to b3 in
        // order.
        assertEquals(bands, back.bands)
        assertEquals(-4.0, back.preampDb!!, 0.0)
    }

    @Test
    fun emptyBandsAreDroppedOnlyToFit() {
        val full = Band("b1", FilterType.PEAK, 100.0, 3.0, 1.0, true)
        val flat = full.copy(id = "b2", gainDb = 0.0)
        val off = full.copy(id = "b3", enabled = false)
        // The call returns the kept bands and the number dropped. With a limit of 3, nothing is
        // dropped, even though b2 has zero gain and b3 is disabled.
        assertEquals(Pair(listOf(full, flat, off), 0), ApoText.dropEmptyToFit(3, listOf(full, flat, off)))
        // With a limit of 1, the flat band and the disabled band both count as empty and go, so 2
        // are dropped.
        assertEquals(Pair(listOf(full), 2), ApoText.dropEmptyToFit(1, listOf(full, flat, off)))
        // With no empty band to drop, the list stays over the limit and the count is 0; the caller
        // has to handle the overflow.
        assertEquals(Pair(listOf(full, full), 0), ApoText.dropEmptyToFit(1, listOf(full, full)))
    }
}
