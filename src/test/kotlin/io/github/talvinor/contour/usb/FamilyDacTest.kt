package io.github.talvinor.contour.usb

import io.github.talvinor.contour.awaitOnMain
import io.github.talvinor.contour.attachDac
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.DacImport
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.core.native_.Allegro
import io.github.talvinor.contour.core.native_.Dawn
import io.github.talvinor.contour.core.native_.SettingWriteOutcome
import io.github.talvinor.contour.stubs.StandInConnection
import io.github.talvinor.contour.stubs.StandInKtMicro
import io.github.talvinor.contour.stubs.StandInMoondrop
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Moondrop Dawn Pro 2 and the KT Micro Allegro Mini through DeviceController. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInConnection::class])
class FamilyDacTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val controller = DeviceController(context).also { it.start() }
    /**
     * One -3 dB peak at 1 kHz with no preamp, shared by every test.
     */
    private val profile = Profile("p", "P", bands = listOf(Band("b", FilterType.PEAK, 1000.0, -3.0, 1.0, true)), preampDb = 0.0)

    @After
    fun detach() {
        StandInConnection.dac = null
    }

    @Test
    fun theDawnsEqIsReadAndAProfileWrittenSavedAndVerified() {
        val dac = attachDac(context, StandInMoondrop(), GeneratedDevices.MOONDROP_DAWN_PRO_2_USB)
        controller.connect()
        val read = awaitOnMain(30) { controller.snapshot?.familyState as? Dawn }
        assertEquals(7, read.snapshot.activeIndex.toInt())
        val result = runBlocking { controller.write(profile.copy(preampDb = -3.5)) }!!
        assertTrue(result.mismatches.toString(), result.verified)
        // The -3.5 dB preamp lands as -896, the same value the pre-gain setting of -35 gives
        // below, so both paths write one scale.
        assertEquals(-896, dac.preGainQ8)
        assertEquals(1, dac.saves)
        val imported = controller.snapshot!!.importExact() as DacImport.Ready
        assertEquals(-3.0, imported.eq.bands[0].gainDb, 0.01)
    }

    @Test
    fun theDawnOnOneOfItsOwnPresetsIsRefusedWithNothingWritten() {
        val dac = attachDac(context, StandInMoondrop(), GeneratedDevices.MOONDROP_DAWN_PRO_2_USB)
        dac.activeIndex = 3
        // On index 3 the write is refused before anything reaches the DAC, and the message says
        // nothing was written.
        val error = assertThrows(IllegalStateException::class.java) { runBlocking { controller.write(profile) } }
        assertTrue(error.message, error.message!!.contains("nothing written"))
        assertEquals(0, dac.saves)
    }

    @Test
    fun aWriteFromTheDawnsOtherPeqIndexCanReturnToIt() {
        val dac = attachDac(context, StandInMoondrop(), GeneratedDevices.MOONDROP_DAWN_PRO_2_USB)
        dac.activeIndex = 9
        // Writing from index 9 moves the DAC to 7 and reports 9 as the previous index. Returning
        // goes back to 9 and clears returnIndex.
        val result = runBlocking { controller.write(profile) }!!
        assertEquals(9, result.previousIndex)
        assertEquals(7, dac.activeIndex)
        runBlocking { controller.returnToPreviousIndex(controller.findDac()!!, controller.returnIndex!!) }
        assertEquals(9, dac.activeIndex)
        assertEquals(null, controller.returnIndex)
    }

    @Test
    fun theDawnsPreGainIsWrittenAndReadBack() {
        val dac = attachDac(context, StandInMoondrop(), GeneratedDevices.MOONDROP_DAWN_PRO_2_USB)
        var outcome: SettingWriteOutcome? = null
        // The outcome arrives through the callback, so the test waits until it is set.
        controller.writeSetting("pre-gain", -35) { outcome = it }
        assertEquals(SettingWriteOutcome.Verified, awaitOnMain(30) { outcome })
        assertEquals(-896, dac.preGainQ8)
    }

    @Test
    fun theAllegroIsReadAndAProfileWrittenAndVerifiedAfterItsSave() {
        val dac = attachDac(context, StandInKtMicro(), GeneratedDevices.KIWI_EARS_ALLEGRO_MINI_USB)
        controller.connect()
        // The wait ends once the family state is an Allegro.
        awaitOnMain(30) { controller.snapshot?.familyState as? Allegro }
        val result = runBlocking { controller.write(profile) }!!
        // The write is verified only after one save. The snapshot then matches the profile, and
        // its import keeps 1000 Hz to within 1 Hz.
        assertTrue(result.mismatches.toString(), result.verified)
        assertEquals(1, dac.saves)
        assertTrue(controller.snapshot!!.matches(profile))
        val imported = controller.snapshot!!.importExact() as DacImport.Ready
        assertEquals(1000.0, imported.eq.bands[0].freqHz, 1.0)
    }

    @Test
    fun theAllegrosGlobalGainIsWrittenAndVerified() {
        val dac = attachDac(context, StandInKtMicro(), GeneratedDevices.KIWI_EARS_ALLEGRO_MINI_USB)
        var outcome: SettingWriteOutcome? = null
        controller.writeSetting("global-gain", 10) { outcome = it }
        assertEquals(SettingWriteOutcome.Verified, awaitOnMain(30) { outcome })
        assertEquals(listOf(10, 0, 0, 0), dac.registers[0x3B])
    }
}
