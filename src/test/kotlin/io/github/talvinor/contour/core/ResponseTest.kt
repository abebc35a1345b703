/*
 * Checks Dsp.responseDb, which sums the dB response of the enabled bands on a frequency grid. It
 * also checks Preamp.auto, which turns the highest boost into a negative whole-dB preamp, and
 * shows that a Profile without a preamp uses that value.
 */
package io.github.talvinor.contour.core

import org.junit.Assert.assertEquals
import org.junit.Test

class ResponseTest {
    /**
     * The grid indices are 0 for 20 Hz, 1 for 1 kHz and 2 for 20 kHz.
     */
    private val grid = Dsp.FreqGrid(doubleArrayOf(20.0, 1000.0, 20000.0))

    @Test
    fun responseOfAPeakIsItsGainAtTheCentreAndFlatFarAway() {
        val r = Dsp.responseDb(listOf(Band("b1", FilterType.PEAK, 1000.0, 6.0, 1.0, true)), grid)
        // At its centre the peak gives exactly its gain. The tolerance widens with distance, and
        // 20 kHz gets the widest one.
        assertEquals(6.0, r[1], 1e-9)
        assertEquals(0.0, r[0], 0.01)
        assertEquals(0.0, r[2], 0.05)
    }

    @Test
    fun responseSumsShelvesAndSkipsDisabledBands() {
        val bands = listOf(
            Band("b1", FilterType.LOW_SHELF, 100.0, 4.0, 0.707, true),
            Band("b2", FilterType.HIGH_SHELF, 5000.0, -3.0, 0.707, true),
            Band("b3", FilterType.PEAK, 1000.0, 12.0, 1.0, false),
        )
        val r = Dsp.responseDb(bands, grid)
        // Each shelf reaches its full gain at the far end of the grid. The disabled 12 dB peak
        // adds nothing there.
        assertEquals(4.0, r[0], 0.05)
        assertEquals(-3.0, r[2], 0.1)
    }

    @Test
    fun autoPreampIsTheNegatedWholeDbPeak() {
        val boost = Band("b1", FilterType.PEAK, 1000.0, 2.3, 1.0, true)
        // A 2.3 dB peak gives -3, so the peak is rounded up to a whole dB and negated. A boost of
        // exactly 3.0 dB also gives -3.
        assertEquals(-3, Preamp.auto(listOf(boost)))
        // With no preamp set, the profile's effective preamp is the auto value as a Double.
        assertEquals(-3.0, Profile("p", "P", bands = listOf(boost)).effectivePreampDb(), 0.0)
        // A cut or a disabled band gives 0, so the auto preamp is never positive here.
        assertEquals(0, Preamp.auto(listOf(boost.copy(gainDb = -5.0))))
        assertEquals(0, Preamp.auto(listOf(boost.copy(enabled = false))))
        assertEquals(-3, Preamp.auto(listOf(boost.copy(gainDb = 3.0))))
    }
}
