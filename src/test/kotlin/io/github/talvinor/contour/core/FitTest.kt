/*
 * fit() adapts an ImportedEq to a DeviceTarget's capabilities. It returns the adapted EQ together
 * with notes that resolve against an Android Context into user text, or null notes when nothing
 * had to change. For a device whose limits are not applied, fit() keeps the import and notes what
 * blocks sending.
 */
package io.github.talvinor.contour.core

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FitTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun fitsAnImportToAWholeDbDevice() {
        // Ten bands go in. b1 is a low-pass band, which this target drops as a type it lacks. b2
        // is out of range at 5 Hz, 14.26 dB and Q 20. b9 has zero gain.
        val bands = listOf(
            Band("b1", FilterType.LOW_PASS, 9000.0, 0.0, 0.7, true),
            Band("b2", FilterType.PEAK, 5.0, 14.26, 20.0, true),
        ) + (3..10).map { Band("b$it", FilterType.PEAK, 100.0 * it, if (it == 9) 0.0 else -1.0, 1.0, true) }
        val (eq, notes) = fit(ImportedEq(bands, -3.7), DeviceTarget.MICRO)
        // 10 bands, minus the low-pass one, minus the empty b9, leaves 8, which is the Micro's
        // band count.
        assertEquals(8, eq.bands.size)
        // The out-of-range peak is clamped to 20 Hz, 10 dB and Q 10, and it moves to the front of
        // the list.
        assertEquals(Band("b2", FilterType.PEAK, 20.0, 10.0, 10.0, true), eq.bands[0])
        // The preamp of -3.7 dB becomes the whole-dB value -4.
        assertEquals(-4.0, eq.preampDb!!, 0.0)
        assertEquals(
            "1 filter of a type this DAC lacks was dropped\n1 empty filter was skipped\n1 band was brought within this DAC's limits",
            notes!!.resolve(context),
        )
        // a profile that fits needs no notes
        val fitting = ImportedEq(listOf(Band("b1", FilterType.PEAK, 100.0, 2.0, 1.0, true)), -2.0)
        // A profile that already fits comes back equal, with null notes.
        assertEquals(Pair(fitting, null), fit(fitting, DeviceTarget.MAX))
    }

    @Test
    fun keepsAnImportForADeviceWithoutPreampRulesAndSaysWhatBlocksSending() {
        val dawn = DeviceTarget.byRecord.getValue("moondrop-dawn-pro-2")
        val eq = ImportedEq(listOf(Band("b1", FilterType.PEAK, 30000.0, 3.0, 1.0, true)), null)
        val (fitted, note) = fit(eq, dawn)
        // assertSame shows that the Dawn import is returned as the same object, not a clamped
        // copy.
        assertSame(eq, fitted)
        assertEquals(
            "The EQ was imported as it is; it can't be sent until: Band 1: 30000 Hz outside 20-20000 Hz",
            note!!.resolve(context),
        )
        // An in-range band gives no note, even with a preamp set.
        assertNull(fit(ImportedEq(listOf(Band("b1", FilterType.PEAK, 300.0, 3.0, 1.0, true)), -3.0), dawn).second)
    }
}
