/*
 * Exercises DeviceController against a StandInFiio model of a FiiO KA15 under Robolectric, where
 * StandInConnection shadows UsbDeviceConnection so every transfer the controller makes reaches the
 * model held in StandInConnection.dac. Each test except the SnowSky one attaches the KA15 device
 * with attachUsb. It then drives the controller through connecting, writing a profile, renaming a
 * slot, writing a setting, a factory reset or a probe. It checks both the controller's published
 * state and the model's registers. Results that arrive later are awaited with awaitOnMain, and
 * suspend calls run under runBlocking. The model must be in StandInConnection.dac before a
 * connection opens, because each connection captures that field once when it is created, and
 * detach clears it after every test.
 */
package io.github.talvinor.contour.usb

import io.github.talvinor.contour.broadcastUsb
import io.github.talvinor.contour.awaitOnMain
import io.github.talvinor.contour.attachUsb
import android.content.Context
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.core.native_.SettingWriteOutcome
import io.github.talvinor.contour.stubs.StandInConnection
import io.github.talvinor.contour.stubs.StandInFiio
import io.github.talvinor.contour.stubs.StandInUsb
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInConnection::class])
class FiioDacTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * start() runs as the field is built, so the controller is running before any test body
     * attaches a device.
     */
    private val controller = DeviceController(context).also { it.start() }
    /**
     * The ka15 record's FiiO config sets up the model and also supplies the expectations, such as
     * the userSlots set the scan and the reset backup are compared with; getValue throws if the
     * record is missing, and !! fails if it has no FiiO config.
     */
    private val config = DeviceTarget.byRecord.getValue("fiio-ka15").fiio!!
    /**
     * Installing the model at field init, before attach, matters because StandInConnection reads
     * its companion dac only once, when each connection is constructed.
     */
    private val dac = StandInFiio(config).also { StandInConnection.dac = it }
    private val device = StandInUsb.device(GeneratedDevices.FIIO_KA15_USB)

    private fun attach() = attachUsb(context, device)

    @After
    fun detach() {
        // Clearing the shared companion field keeps one test's model from answering the next
        // test's connections, since any connection opened with a null dac gets -1 from every
        // transfer.
        StandInConnection.dac = null
    }

    @Test
    fun connectingReadsTheActiveSlotThenScansTheUserSlotsAndReturns() {
        attach()
        // Recorded before connecting, so the test can check that the snapshot reports this slot
        // and that the DAC is left on it after the scan.
        val start = dac.activeSlot
        controller.connect()
        val snapshot = awaitOnMain { controller.snapshot }
        assertEquals(start, snapshot.nativeState!!.raw.activeSlot)
        // The snapshot can be published while the slot scan is still running, so this waits
        // separately until scanning is false and scanned holds one entry per user slot in the
        // config.
        awaitOnMain { controller.takeIf { !it.scanning && it.scanned.size == config.userSlots.size } }
        assertEquals(config.userSlots, controller.scanned.toSet())
        // Each SLOT write sets activeSlot in the model, so an equal value here shows the scan
        // switched back to the starting slot when it finished.
        assertEquals(start, dac.activeSlot)
    }

    @Test
    fun aDacThatDoesNotAnswerGivesTheNoAnswerText() {
        attach()
        // With silent set, the model drops every report, so each read polls nothing and
        // StandInConnection advances Robolectric's clock by the full timeout before returning -1;
        // connect must end in the no-answer error rather than wait forever.
        dac.silent = true
        controller.connect()
        val error = awaitOnMain { controller.error }
        assertTrue(error.resolve(context), error.resolve(context).contains("did not answer"))
        assertEquals(null, controller.snapshot)
    }

    @Test
    fun aSentProfileIsWrittenToTheActiveSlotAndReadBack() {
        attach()
        val profile = Profile("p", "P", bands = listOf(Band("b", FilterType.PEAK, 250.0, 3.0, 1.0, true)), preampDb = -3.0)
        // The write result is nullable and !! turns a null into a failure; verified is false when
        // the read-back differs, and the mismatches become the assertion message.
        val result = runBlocking { controller.write(profile) }!!
        assertTrue(result.mismatches.toString(), result.verified)
        assertTrue(controller.snapshot!!.matches(profile))
    }

    @Test
    fun aSlotIsRenamedAndASettingWrittenAndVerified() {
        attach()
        // The model starts on the lowest user slot, so the highest one is renamed; with more than
        // one user slot, that checks a slot other than the active one.
        val slot = config.userSlots.max()
        runBlocking { controller.renameSlot(controller.findDac()!!, slot, "Desk") }
        assertEquals("Desk", dac.slots.getValue(slot).name)
        var outcome: SettingWriteOutcome? = null
        controller.writeSetting("volume", 40) { outcome = it }
        assertEquals(SettingWriteOutcome.Verified, awaitOnMain { outcome })
        // The model stores any write it has no case for under that frame's command byte, the same
        // key its reads answer from, so the raw command is looked up here, not the "volume" id.
        assertEquals(40, dac.settings[2])
    }

    @Test
    fun aFactoryResetWaitsForTheReplugThenComparesAndWritesTheSlotsBack() {
        attach()
        val slot = config.userSlots.max()
        // Lowering the preamp by 35 tenths (3.5 dB) below the factory value gives a user change
        // that the reset must wipe and the restore must bring back.
        val mine = dac.slots.getValue(slot).preampTenths - 35
        dac.slots.getValue(slot).preampTenths = mine
        controller.confirmReset()
        // confirmReset sends the reset and then stops at the REPLUG step; the reset counter is
        // checked only after that step is reached.
        awaitOnMain { (controller.resetUi as? ResetUi.Running)?.takeIf { it.step == ResetUi.Step.REPLUG } }
        assertEquals(1, dac.resets)
        // Detaching and then attaching the same device is the replug the controller waits for,
        // after which it compares the slots with its backup and publishes a Result.
        broadcastUsb(context, UsbManager.ACTION_USB_DEVICE_DETACHED, device)
        broadcastUsb(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, device)
        val result = awaitOnMain { controller.resetUi as? ResetUi.Result }
        // The backup is written to reset-backups under the app's external files dir with the name
        // in result.fileName, and it must parse and hold every user slot.
        val saved = FiioResetBackup.parse(File(context.getExternalFilesDir(null), "reset-backups/${result.fileName}").readText())
        assertEquals(config.userSlots, saved.slots.map { it.slot }.toSet())
        // The model's reset puts each user slot back to its factory preamp, so the value differs
        // from the lowered one until the restore.
        assertFalse(dac.slots.getValue(slot).preampTenths == mine)
        controller.restoreAfterReset()
        val restored = awaitOnMain { controller.resetUi as? ResetUi.Restored }
        assertTrue(restored.lines.toString(), restored.ok)
        assertEquals(mine, dac.slots.getValue(slot).preampTenths)
    }

    @Test
    fun aProbeSendsTheSafeQueriesAndLogsWhatTheDacAnswers() {
        attach()
        val lines = ArrayList<String>()
        runBlocking { controller.probe("ka15", lines::add) }
        assertTrue(lines.joinToString("\n"), lines.any { "fiio" in it && "0x16" in it })
        assertTrue(lines.joinToString("\n"), lines.any { "slot before" in it })
    }

    @Test
    fun aSnowSkyIsReadAndWrittenThroughItsQuietInputExchange() {
        // A separate StandInFiio for the SnowSky record replaces the KA15 model set at field init,
        // so the connection opened after this attach talks to it.
        val melody = DeviceTarget.byRecord.getValue("snowsky-melody")
        val snowsky = StandInFiio(melody.fiio!!).also { StandInConnection.dac = it }
        val device = StandInUsb.device(GeneratedDevices.SNOWSKY_MELODY_USB)
        attachUsb(context, device)
        val profile = Profile("p", "P", bands = listOf(Band("b", FilterType.LOW_SHELF, 100.0, 4.0, 0.71, true)), preampDb = -4.0)
        val result = runBlocking { controller.write(profile) }!!
        assertTrue(result.mismatches.toString(), result.verified)
        // A -4 dB preamp is kept in tenths, so the active slot must hold -40.
        assertEquals(-40, snowsky.slots.getValue(snowsky.activeSlot).preampTenths)
    }
}
