/*
 * Drives the DAC page of MainActivity on a 411 by 891 dp screen against StandIn DAC classes for
 * WalkPlay, FiiO, Moondrop and KT Micro, reached through the StandInConnection shadow. Each test
 * plugs a device through open or attachDac and records its identity in plugged. detach then
 * broadcasts a USB detach for it after the base class clears the DAC. Tests tap tagged rows,
 * options, sliders and the reset flow, wait on DeviceController fields such as busy, scanning,
 * link and settingValues, and then check what the DAC object holds.
 */
package io.github.talvinor.contour.ui

import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import io.github.talvinor.contour.attachDac
import io.github.talvinor.contour.awaitOnMain
import io.github.talvinor.contour.broadcastUsb
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.core.devices.UsbIdentity
import io.github.talvinor.contour.stubs.StandInConnection
import io.github.talvinor.contour.stubs.StandInDac
import io.github.talvinor.contour.stubs.StandInFiio
import io.github.talvinor.contour.stubs.StandInKtMicro
import io.github.talvinor.contour.stubs.StandInMoondrop
import io.github.talvinor.contour.stubs.StandInUsb
import io.github.talvinor.contour.stubs.StandInWalkPlay
import io.github.talvinor.contour.usb.Link
import io.github.talvinor.contour.usb.ResetUi
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInConnection::class], qualifiers = "w411dp-h891dp")
class DacPageTest : AppPageTest() {
    /**
     * A getter, so each read goes to the activity of the running test.
     */
    private val device get() = rule.activity.device

    /**
     * Set when a device is plugged. While it is null, detach sends no broadcast.
     */
    private var plugged: UsbIdentity? = null

    /** Unplugs the DAC, so that work still running on it (the factory reset's restore) is refused before the next test plugs one in. */
    @After
    override fun detach() {
        super.detach()
        plugged?.let { broadcastUsb(rule.activity, UsbManager.ACTION_USB_DEVICE_DETACHED, StandInUsb.device(it)) }
    }

    /** Plugs in [dac], connects, opens the DAC page once a FiiO slot scan is over and waits for its settings. */
    private fun <T : StandInDac> open(dac: T, identity: UsbIdentity): T {
        attachDac(rule.activity, dac, identity)
        plugged = identity
        device.connect()
        // takeIf turns false into null, so the wait continues until no work runs, the slot scan is
        // over and the link is CONNECTED.
        awaitOnMain { (!device.busy && !device.scanning && device.link == Link.CONNECTED).takeIf { it } }
        rule.onNodeWithTag("tab_2").performClick()
        // This second wait comes after the tab_2 click that opens the DAC page, and it ends once
        // settingsRead is set and the device is idle.
        awaitOnMain { (device.settingsRead && !device.busy).takeIf { it } }
        return dac
    }

    /**
     * Waits up to 20 s for the latest toast to match. On timeout it prints the toast that was
     * actually shown, then rethrows the failure.
     */
    private fun toast(text: String) = runCatching { rule.waitUntil(20_000) { ShadowToast.getTextOfLatestToast() == text } }.onFailure { println("TOAST " + ShadowToast.getTextOfLatestToast()) }.getOrThrow()

    @Test
    fun theOptionsAndTheChoiceSheetWriteTheDacAndARowsResetPutsBackWhatItRead() {
        // Settings key 25 starts at 1, which the gain-mode row shows as HIGH. Choosing option 0
        // writes 0 back to that key.
        val dac = StandInWalkPlay(DeviceProtocol.TRN).apply { settings[25] = 1 }
        open(dac, GeneratedDevices.TRN_BLACK_PEARL_USB)
        rule.onNodeWithTag("dac_value_gain-mode").assertTextEquals("HIGH")
        rule.onNodeWithTag("dac_option_gain-mode_0").performClick()
        rule.waitUntil(20_000) { device.settingValues["gain-mode"]?.value == 0 && !device.busy }
        assertEquals(0, dac.settings[25])
        // The row's undo puts back the value read when the page opened, which is 1.
        rule.onNodeWithTag("dac_undo_gain-mode").performClick()
        rule.waitUntil(20_000) { device.settingValues["gain-mode"]?.value == 1 }
        rule.onNodeWithTag("dac_choice_dac-filter").performClick()
        rule.onNodeWithTag("choice_option_2").performClick()
        rule.waitUntil(20_000) { device.settingValues["dac-filter"]?.value == 2 && !device.busy }
        rule.waitForIdle()
        // A right swipe from the slider's centre to its edge moves the DAC's balance off zero.
        rule.onNodeWithTag("dac_slider_balance").performTouchInput { swipeRight(startX = centerX, endX = right) }
        rule.waitUntil(20_000) { dac.balance.any { it != 0 } }
    }

    @Test
    fun aReadOnlySettingAnUnverifiedResetAndAWriteThatFindsTheDacBusyAreSaid() {
        val dac = open(StandInWalkPlay(DeviceProtocol.TRN), GeneratedDevices.TRN_BLACK_PEARL_USB)
        // MIC GAIN cannot be set on this DAC, so a tap only shows a toast.
        rule.onNodeWithTag("dac_slider_mic").performClick()
        toast("MIC GAIN can't be set now")
        // WalkPlayReset.enabled is false for TRN, so the reset button only toasts that the reset
        // is not verified.
        rule.onNodeWithTag("dac_reset").performClick()
        toast("Not sent - FACTORY RESET is not verified on ${DeviceProtocol.TRN.caps.name} yet")
        // With busy forced on, the next write is refused with a toast, and key 29 on the DAC stays
        // unset.
        device.busy = true
        rule.onNodeWithTag("dac_option_work-mode_1").performClick()
        awaitOnMain { ShadowToast.getTextOfLatestToast().takeIf { it == "OUTPUT not set: Contour is busy with the DAC" } }
        assertEquals(null, dac.settings[29])
    }

    @Test
    fun aFactoryResetIsConfirmedRunsIsComparedAndTheCopyIsWrittenBack() {
        // FiioReset offers and enables KA15, so this path reaches the confirm sheet.
        val config = DeviceTarget.byRecord.getValue("fiio-ka15").fiio!!
        val dac = open(StandInFiio(config), GeneratedDevices.FIIO_KA15_USB)
        val slot = config.userSlots.max()
        // The highest user slot's preamp is lowered by 35 tenths, 3.5 dB, and settings key 2 is
        // raised by 5. This gives the restore distinct values to write back and check.
        val mine = dac.slots.getValue(slot).preampTenths - 35
        dac.slots.getValue(slot).preampTenths = mine
        val volume = dac.settings.getValue(2) + 5
        dac.settings[2] = volume
        rule.onNodeWithTag("dac_reset").performScrollTo()
        rule.onNodeWithTag("page_dac").performTouchInput { swipeUp() }
        rule.onNodeWithTag("dac_reset").performClick()
        rule.onNodeWithTag("reset_confirm").performClick()
        // The reset pauses at the REPLUG step. The detach and attach broadcasts below perform the
        // replug it waits for.
        awaitOnMain { (device.resetUi as? ResetUi.Running)?.takeIf { it.step == ResetUi.Step.REPLUG } }
        rule.onNodeWithTag("reset_step").assertExists()
        val usb = StandInUsb.device(GeneratedDevices.FIIO_KA15_USB)
        broadcastUsb(rule.activity, UsbManager.ACTION_USB_DEVICE_DETACHED, usb)
        broadcastUsb(rule.activity, UsbManager.ACTION_USB_DEVICE_ATTACHED, usb)
        // Waits up to 180 s for the result, which must list at least one reset_change row
        // comparing the values before and after the reset.
        awaitOnMain(180) { device.resetUi as? ResetUi.Result }
        rule.onAllNodesWithTag("reset_change").fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
        // Work still under way when Restore is pressed, however long it takes, is waited out.
        awaitOnMain { device.takeIf { !it.busy } }
        // busy is held for 15 s of main-looper time after Restore is tapped. The restore must wait
        // this out and still end Restored with ok set.
        device.busy = true
        rule.onNodeWithTag("reset_restore").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        device.busy = false
        assertTrue(awaitOnMain(180) { device.resetUi.takeIf { it is ResetUi.Restored || it is ResetUi.Failed } }.let { it is ResetUi.Restored && it.ok })
        rule.onAllNodesWithTag("reset_restored_line").fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
        // After the restore, the slot preamp and key 2 are back to the values set before the
        // reset.
        assertEquals(mine, dac.slots.getValue(slot).preampTenths)
        assertEquals(volume, dac.settings[2])
    }

    @Test
    fun theDawnsRowsShowWhatItHolds() {
        open(StandInMoondrop().apply { globalGainQ8 = -768; preGainQ8 = -896 }, GeneratedDevices.MOONDROP_DAWN_PRO_2_USB)
        rule.onNodeWithTag("dac_value_eq-index").assertTextEquals("7")
        rule.onNodeWithTag("dac_value_global-gain").assertTextEquals("-30")
        rule.onNodeWithTag("dac_value_pre-gain").assertTextEquals("-35")
    }

    @Test
    fun theAllegrosEqSwitchAndGlobalGainWriteTheDacAndShowItsValue() {
        val dac = open(StandInKtMicro(), GeneratedDevices.KIWI_EARS_ALLEGRO_MINI_USB)
        rule.onNodeWithTag("dac_value_eq-switch").assertTextEquals("ON")
        rule.onNodeWithTag("dac_value_global-gain").assertTextEquals("0.0")
        rule.onNodeWithTag("dac_option_eq-switch_0").performClick()
        awaitOnMain { (device.settingValues["eq-switch"]?.value == 0 && !device.busy).takeIf { it } }
        // Option 0 of the EQ switch writes 0 to register 0x24, and the row then reads OFF.
        assertEquals(0, dac.registers.getValue(0x24)[0])
        rule.onNodeWithTag("dac_value_eq-switch").assertTextEquals("OFF")
        rule.waitForIdle()
        rule.onNodeWithTag("dac_slider_global-gain").performTouchInput { swipeLeft(startX = centerX, endX = left) }
        // A left swipe from the slider's centre sets global-gain to 7. It is written to register
        // 0x3B as 7, 0, 0, 0, and the row shows -9.0.
        awaitOnMain { (device.settingValues["global-gain"]?.value == 7 && !device.busy).takeIf { it } }
        assertEquals(listOf(7, 0, 0, 0), dac.registers[0x3B])
        rule.onNodeWithTag("dac_value_global-gain").assertTextEquals("-9.0")
    }

    @Test
    fun aReReadDuringTheSlotScanLeavesTheSnapshotOnTheSlotTheDacPlays() {
        val config = DeviceTarget.byRecord.getValue("fiio-k13-r2r").fiio!!
        val dac = attachDac(rule.activity, StandInFiio(config), GeneratedDevices.FIIO_K13_R2R_USB)
        val played = dac.activeSlot
        // Lowering the played slot's preamp by 65 tenths sets it apart from the other slots, so
        // the final check shows which slot the snapshot came from.
        dac.slots.getValue(played).preampTenths -= 65
        plugged = GeneratedDevices.FIIO_K13_R2R_USB
        device.connect()
        // Waits until the scan is midway, with the DAC moved off the played slot, before refresh
        // starts a re-read.
        awaitOnMain { (device.scanning && !device.busy && dac.activeSlot != played).takeIf { it } }
        device.refresh()
        // Once the scan ends, the DAC must be back on the played slot, and both playingSlot and
        // the snapshot's raw preamp must come from it.
        awaitOnMain { (!device.scanning && !device.busy && dac.activeSlot == played).takeIf { it } }
        assertEquals(played, device.playingSlot)
        assertEquals(dac.slots.getValue(played).preampTenths, device.snapshot!!.nativeState!!.raw.preampTenths)
    }
}
