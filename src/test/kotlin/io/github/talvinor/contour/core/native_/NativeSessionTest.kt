/*
 * Runs NativeSession for FiiO targets over a HidTransport under Robolectric. The StandInConnection
 * shadow routes transfers to a StandInFiio held in its static dac field. Each test writes and
 * verifies profiles, reads and writes settings, handles a silent DAC, or snapshots every USER slot
 * and the settings for a reset, then saves and re-reads that backup file.
 */
package io.github.talvinor.contour.core.native_

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.stubs.StandInConnection
import io.github.talvinor.contour.stubs.StandInFiio
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.HidTransport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInConnection::class])
class NativeSessionTest {
    private val target = DeviceTarget.byRecord.getValue("fiio-ka15")
    /**
     * Field initialisers run in order, so the dac is registered on StandInConnection before the
     * session is created. Every test starts with a KA15 attached.
     */
    private val dac = StandInFiio(target.fiio!!).also { StandInConnection.dac = it }
    private val session = NativeSession(target, transport())
    private val codec = session.codec()

    /**
     * Builds an endpoint through the hidden constructor: address, attributes 3 (an interrupt
     * transfer), a max packet size of 64 and an interval of 1.
     */
    private fun endpoint(address: Int) = ReflectionHelpers.callConstructor(
        UsbEndpoint::class.java, ClassParameter.from(Int::class.java, address), ClassParameter.from(Int::class.java, 3),
        ClassParameter.from(Int::class.java, 64), ClassParameter.from(Int::class.java, 1),
    )

    private fun transport(): HidTransport {
        // The interface has id 3, alternate setting 0, the name "HID", USB class 3 (HID), and
        // subclass and protocol 0.
        val hid = ReflectionHelpers.callConstructor(
            UsbInterface::class.java, ClassParameter.from(Int::class.java, 3), ClassParameter.from(Int::class.java, 0),
            ClassParameter.from(String::class.java, "HID"), ClassParameter.from(Int::class.java, 3),
            ClassParameter.from(Int::class.java, 0), ClassParameter.from(Int::class.java, 0),
        )
        // Report 7 is 64 bytes in both directions, and both kinds are owned by collection 0, the
        // shape that qualify accepts for FiiO.
        val sizes = linkedMapOf(NativeHidReports.Key(7, NativeHidReports.Kind.INPUT) to 64, NativeHidReports.Key(7, NativeHidReports.Kind.OUTPUT) to 64)
        val owners = linkedMapOf(NativeHidReports.Key(7, NativeHidReports.Kind.INPUT) to 0, NativeHidReports.Key(7, NativeHidReports.Kind.OUTPUT) to 0)
        // Endpoint 0x81 is IN and 0x01 is OUT, going by bit 7 of the address.
        return HidTransport(
            Shadow.newInstanceOf(UsbDeviceConnection::class.java), hid, endpoint(0x81), endpoint(0x01), {},
            NativeHidReports.Shape(sizes, owners),
        )
    }

    @After
    fun detach() {
        // Clears the static dac, so a DAC from one test is not seen by later ones.
        StandInConnection.dac = null
    }

    @Test
    fun writesAProfileIntoAUserSlotAndReadsItBack() {
        // The DAC starts on slot 7.
        assertEquals(7, session.readFiio(codec).raw.activeSlot)
        val profile = Profile("p", "P", preampDb = -2.5, bands = listOf(Band("b1", FilterType.PEAK, 1000.0, -3.5, 1.41, true)))
        val steps = ArrayList<Int>()
        // The progress callback records each done count; the 12 entries show how many steps one
        // single-band write takes.
        val result = session.write(profile, 8, { done, _ -> steps += done })
        assertTrue(result.reason, result.verified)
        // The written slot becomes the active one.
        assertEquals(8, dac.activeSlot)
        assertEquals(12, steps.size)
        val eq = codec.importExact(result.readback!!.raw)
        assertEquals(-2.5, eq.preampDb!!, 0.0)
        // After the write and read-back, the band imports with id b1 and the same values.
        assertEquals(profile.bands[0].copy(id = "b1"), eq.bands[0])
        // a write whose slot the DAC does not take is refused before any band goes out
        assertThrows(IllegalArgumentException::class.java) { session.write(profile, 1, null) }
    }

    @Test
    fun aSnowSkyExchangeWaitsForQuietInputFirst() {
        val melody = DeviceTarget.byRecord.getValue("snowsky-melody")
        val stand = StandInFiio(melody.fiio!!).also { StandInConnection.dac = it }
        val snowsky = NativeSession(melody, transport())
        val profile = Profile("p", "P", preampDb = -1.0, bands = listOf(Band("b1", FilterType.PEAK, 250.0, 2.0, 1.0, true)))
        // A SnowSky Melody write to slot 161 is verified, and the slot reads back as active.
        assertTrue(snowsky.write(profile, 161, null).verified)
        assertEquals(161, stand.activeSlot)
        assertEquals(161, snowsky.readFiio(snowsky.codec()).raw.activeSlot)
    }

    @Test
    fun readsAndWritesSettingsWithTheReadBackVerdict() {
        val readings = session.readSettings {}.associate { it.id to it.value }
        // These are the DAC's starting values, read through the settings table.
        assertEquals(34, readings["volume"])
        assertEquals(4, readings["filter"])
        // cycle writes the value and reads it back; Verified means the read-back equals 40.
        assertEquals(SettingWriteOutcome.Verified, session.cycle("volume", 40) {})
        // The volume sits at index 2 of the DAC's settings, the same index that checkSetting
        // returns for the KA15 volume.
        assertEquals(40, dac.settings[2])
        // USB AUDIO is read only: refused before anything is sent
        assertThrows(IllegalArgumentException::class.java) { session.cycle("uac", 0) {} }
        // renamePreset returns the name it gives the preset on slot 7.
        assertEquals("USER1", session.renamePreset("USER1", 7))
        dac.silent = true
        val e = assertThrows(IOException::class.java) { session.readFiio(codec) }
        // A DAC that never answers makes readFiio throw an IOException, which isReplyTimeout
        // classifies as a reply timeout.
        assertTrue(NativeSession.isReplyTimeout(e))
        // readValue turns the same silence into null instead of throwing.
        assertEquals(null, session.readValue(codec, target.settings.first { it.id == "volume" }) {})
    }

    @Test
    fun backsUpEveryUserSlotAndTheSettingsForAReset() {
        // Writes a low shelf to slot 9, then makes slot 8 active before the backup is taken.
        session.write(Profile("p", "P", bands = listOf(Band("b1", FilterType.LOW_SHELF, 105.0, 4.0, 0.7, true)), preampDb = -4.0), 9, null)
        session.switchSlot(8)
        val backup = session.snapshotForReset({}, 5L)
        // The snapshot covers all three USER slots in order, whichever slot is active.
        assertEquals(listOf(7, 8, 9), backup.slots.map { it.slot })
        assertEquals(8, backup.activeSlot)
        // Taking the backup leaves the DAC on the slot it was on.
        assertEquals(8, dac.activeSlot)
        assertEquals(emptyList<String>(), backup.problems(target.fiio!!))
        // the copy is saved as a file before anything is sent, and the file reads back to it
        val file = DeviceController(ApplicationProvider.getApplicationContext()).saveResetBackup(target.fiio, backup)
        // The file name is the record id and the snapshot's timestamp, 5, as given to
        // snapshotForReset.
        assertEquals("fiio-ka15-5.txt", file.name)
        assertEquals(backup, FiioResetBackup.parse(file.readText()))
        // Index 2 of the backup's slots is slot 9, which holds the low shelf written at the start.
        assertEquals(FilterType.LOW_SHELF, codec.importExact(backup.slots[2].snapshot).bands[0].type)
    }
}
