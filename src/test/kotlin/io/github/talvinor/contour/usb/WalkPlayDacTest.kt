/*
 * Drives DeviceController against StandInWalkPlay models for the MICRO and TRN protocols, with
 * StandInConnection passing every transfer the controller makes to the attached model. The attach
 * helper builds a fresh model for the chosen protocol and hands it to attachDac with a USB
 * identity. Each test keeps the returned model, so it can preset the model's RAM, bands, preamp
 * and settings, and inspect them after the controller has acted. The tests cover connecting, the
 * busy wait, profile writes that are verified or refused, setting reads and writes, and a reset
 * with backup and restore. Outcomes delivered later are awaited on the main looper, and suspend
 * calls run under runBlocking.
 */
package io.github.talvinor.contour.usb

import io.github.talvinor.contour.awaitOnMain
import io.github.talvinor.contour.attachDac
import android.content.Context
import android.os.Looper
import java.io.File
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.DacImport
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.core.devices.UsbIdentity
import io.github.talvinor.contour.core.native_.SettingWriteOutcome
import io.github.talvinor.contour.core.native_.parseWalkPlay
import io.github.talvinor.contour.stubs.StandInConnection
import io.github.talvinor.contour.stubs.StandInWalkPlay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInConnection::class])
class WalkPlayDacTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * start() runs as the field is built, so the controller is running before any test attaches a
     * DAC.
     */
    private val controller = DeviceController(context).also { it.start() }

    /**
     * Every call builds a new model, so no test sees another's state, and the protocol sets how
     * many flat bands the model starts with.
     */
    private fun attach(protocol: DeviceProtocol, identity: UsbIdentity) = attachDac(context, StandInWalkPlay(protocol), identity)

    @After
    fun detach() {
        // Clearing the shared companion field keeps this test's model from answering connections
        // in later tests.
        StandInConnection.dac = null
    }

    @Test
    fun connectingReadsTheDacsEq() {
        val dac = attach(DeviceProtocol.MICRO, GeneratedDevices.CRINEAR_PROTOCOL_MICRO_USB)
        // The model starts at 0 dB, so the snapshot can show -3 only if the preamp was read from
        // the DAC.
        dac.preamp = -3
        assertTrue(controller.connect())
        val snapshot = awaitOnMain { controller.snapshot }
        assertEquals(-3, snapshot.preampDb)
        // The model fills caps.bands flat bands at start, so the snapshot must hold one entry per
        // band of the protocol.
        assertEquals(DeviceProtocol.MICRO.caps.bands, snapshot.bands.size)
        assertEquals(Link.CONNECTED, controller.link)
    }

    @Test
    fun aSecondOperationWaitsWhileTheDacIsBusy() {
        val dac = attach(DeviceProtocol.TRN, GeneratedDevices.TRN_BLACK_PEARL_USB)
        // With busy set, writeSetting must hold its operation back instead of sending it.
        controller.busy = true
        var outcome: SettingWriteOutcome? = null
        controller.writeSetting("gain-mode", 1) { outcome = it }
        // Twenty steps of 25 ms advance the main looper by 500 ms in all, and in that time there
        // must be no outcome and no value in settings[25], where the model's 0x19 handler stores a
        // gain-mode write.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)) }
        assertEquals(null, outcome)
        assertEquals(null, dac.settings[25])
        // Clearing busy lets the held write go through, so it is now sent, verified and stored.
        controller.busy = false
        assertEquals(SettingWriteOutcome.Verified, awaitOnMain { outcome })
        assertEquals(1, dac.settings[25])
    }

    @Test
    fun aSentProfileIsWrittenSavedAndReadBack() {
        val dac = attach(DeviceProtocol.MICRO, GeneratedDevices.CRINEAR_PROTOCOL_MICRO_USB)
        val profile = Profile("p", "P", bands = listOf(Band("b", FilterType.PEAK, 1000.0, -4.0, 1.0, true)), preampDb = -5.0)
        val progress = ArrayList<Float>()
        // The progress callback receives fractions, and once the write completes the last one must
        // be exactly 1f.
        val result = runBlocking { controller.write(profile) { progress += it } }!!
        assertTrue(result.mismatches.toString(), result.verified)
        assertEquals(-5, dac.preamp)
        // The model counts 0x01 and 0x17 writes as saves, each copying the bands into saved, so a
        // positive count shows the controller asked the DAC to keep the EQ.
        assertTrue(dac.saves > 0)
        assertEquals(1f, progress.last())
        assertTrue(controller.snapshot!!.matches(profile))
        // Importing the read-back snapshot exactly must give Ready with the sent gain and preamp,
        // compared with a delta of 0.0.
        val imported = controller.snapshot!!.importExact() as DacImport.Ready
        assertEquals(-4.0, imported.eq.bands[0].gainDb, 0.0)
        assertEquals(-5.0, imported.eq.preampDb!!, 0.0)
    }

    @Test
    fun aProfileTheDacCannotHoldIsRefusedWithNothingSent() {
        val dac = attach(DeviceProtocol.MICRO, GeneratedDevices.CRINEAR_PROTOCOL_MICRO_USB)
        // Eleven bands must be refused with an error that names the count.
        val profile = Profile("p", "P", bands = List(11) { Band("b$it", FilterType.PEAK, 1000.0, 1.0, 1.0, true) })
        val error = assertThrows(IllegalArgumentException::class.java) { runBlocking { controller.write(profile) } }
        assertTrue(error.message, error.message!!.contains("11 bands"))
        // No save reached the model, because the profile is refused before anything is written.
        assertEquals(0, dac.saves)
    }

    @Test
    fun aTrnSettingIsReadWrittenAndVerified() {
        val dac = attach(DeviceProtocol.TRN, GeneratedDevices.TRN_BLACK_PEARL_USB)
        // The model answers a read of command 25 from settings[25], so presetting it checks that
        // readSettings maps the value to gain-mode.
        dac.settings[25] = 1
        runBlocking { controller.readSettings() }
        assertEquals(1, controller.settingValues["gain-mode"]?.value)
        var outcome: SettingWriteOutcome? = null
        controller.writeSetting("dac-filter", 2) { outcome = it }
        assertEquals(SettingWriteOutcome.Verified, awaitOnMain { outcome })
        // The model's 0x11 handler stores the sent byte minus one under 17, so a value of 2 here
        // means the controller sent 3 for dac-filter 2.
        assertEquals(2, dac.settings[17])
        assertEquals(2, controller.settingValues["dac-filter"]?.value)
    }

    @Test
    fun aFactoryResetIsComparedWithTheCopyTakenBeforeAndTheCopyWrittenBack() {
        val dac = attach(DeviceProtocol.MICRO, GeneratedDevices.CRINEAR_PROTOCOL_MICRO_USB)
        dac.preamp = -4
        controller.confirmReset()
        // No replug is broadcast in this flow; the controller reaches Result by itself after the
        // reset.
        val result = awaitOnMain { controller.resetUi as? ResetUi.Result }
        assertEquals(1, dac.resets)
        // A 0x05 write whose byte 3 is 4 makes the model call factory(), which sets the preamp to
        // 0 and leaves the flat bands as they were, so the preamp is the only listed change.
        assertEquals(listOf("preamp: -4 -> 0 dB"), result.changes)
        // The backup saved before the reset must hold the old -4 dB preamp and every band of the
        // protocol.
        val saved = parseWalkPlay(File(context.getExternalFilesDir(null), "reset-backups/${result.fileName}").readText())
        assertEquals(-4, saved.preampDb)
        assertEquals(DeviceProtocol.MICRO.caps.bands, saved.bands.size)
        controller.restoreAfterReset()
        val restored = awaitOnMain { controller.resetUi as? ResetUi.Restored }
        assertTrue(restored.lines.toString(), restored.ok)
        assertEquals(-4, dac.preamp)
    }
}
