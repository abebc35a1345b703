package io.github.talvinor.contour.ui

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.stubs.StandInConnection
import io.github.talvinor.contour.stubs.StandInWalkPlay
import io.github.talvinor.contour.stubs.StandInFiio
import io.github.talvinor.contour.stubs.StandInMoondrop
import io.github.talvinor.contour.stubs.StandInKtMicro
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.attachDac
import io.github.talvinor.contour.awaitOnMain
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.model.EqState
import io.github.talvinor.contour.usb.Link
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInConnection::class], qualifiers = "w411dp-h891dp")
class TunePageTest : AppPageTest() {
    /**
     * Re-reads the current profile's selected band on every access, so after undo, redo or a type
     * change it reflects the model, not an old copy.
     */
    private val band get() = model.current!!.bands[model.selectedBand]

    @Before
    fun openTheTunePage() {
        rule.onNodeWithTag("tab_0").performClick()
        // The unmerged tree is needed to reach the title node by its own tag.
        rule.onNodeWithTag("tune_title", useUnmergedTree = true).assertTextEquals(model.current!!.name)
    }

    @Test
    fun bandsAreSelectedAddedAndRemovedAndTheirTypeAndValuesChangeWithUndoAndRedo() {
        val count = model.current!!.bands.size
        // The band count goes up one on add and back to the start after band 0 is selected and
        // removed.
        rule.onNodeWithTag("chip_add").performClick()
        assertEquals(count + 1, model.current!!.bands.size)
        rule.onNodeWithTag("band_0").performClick()
        assertEquals(0, model.selectedBand)
        rule.onNodeWithTag("chip_remove").performClick()
        assertEquals(count, model.current!!.bands.size)
        rule.onNodeWithTag("type_low_shelf").performClick()
        assertEquals(FilterType.LOW_SHELF, band.type)
        val gain = band.gainDb
        // A swipe from the slider's centre to its right end raises the gain. One undo restores the
        // earlier value to within 1e-9, and redo raises it again.
        rule.onNodeWithTag("slider_gain").performTouchInput { swipeRight(startX = centerX, endX = right) }
        rule.waitForIdle()
        assertTrue(band.gainDb > gain)
        rule.onNodeWithTag("tune_undo").performClick()
        assertEquals(gain, band.gainDb, 1e-9)
        rule.onNodeWithTag("tune_redo").performClick()
        assertTrue(band.gainDb > gain)
        // A drag keeps to the DAC's range, as the slider shows it.
        rule.onNodeWithTag("slider_gain").performTouchInput { swipeLeft(startX = right, endX = left) }
        rule.waitForIdle()
        assertEquals(model.protocol.caps.gainMinDb, band.gainDb, 1e-9)
        // This undo drops the clamped drag, so the value dialog below starts from the redone gain.
        rule.onNodeWithTag("tune_undo").performClick()
        // The typed 2.5 sets Q exactly, and undo then redo treat the typed value as one step.
        rule.onNodeWithTag("value_q").performClick()
        rule.onNodeWithTag("value_input").performTextReplacement("2.5")
        rule.onNodeWithTag("value_done").performClick()
        rule.waitForIdle()
        assertEquals(2.5, band.q, 1e-9)
        rule.onNodeWithTag("tune_undo").performClick()
        rule.waitForIdle()
        assertTrue(band.q != 2.5)
        rule.onNodeWithTag("tune_redo").performClick()
        rule.waitForIdle()
        assertEquals(2.5, band.q, 1e-9)
    }

    @Test
    fun aBandsActionsSheetBypassesAndDeletesItAndTheValueSheetTurnsTheSign() {
        rule.onNodeWithTag("chip_add").performClick()
        // The count is read after a band is added, so the delete below is checked as exactly one
        // fewer.
        val count = model.current!!.bands.size
        // A long press on a band chip opens its actions sheet. Bypass clears enabled, and a second
        // long press offers delete.
        rule.onNodeWithTag("band_0").performTouchInput { longClick() }
        rule.onNodeWithTag("band_bypass").performClick()
        rule.waitForIdle()
        assertFalse(model.current!!.bands[0].enabled)
        rule.onNodeWithTag("band_0").performTouchInput { longClick() }
        rule.onNodeWithTag("band_delete").performClick()
        rule.waitForIdle()
        assertEquals(count - 1, model.current!!.bands.size)
        rule.onNodeWithTag("value_gain").performClick()
        rule.onNodeWithTag("value_input").performTextReplacement("4")
        // The sign button turns the typed 4 into -4 before Done.
        rule.onNodeWithTag("value_sign").performClick()
        rule.onNodeWithTag("value_done").performClick()
        rule.waitForIdle()
        assertEquals(-4.0, band.gainDb, 1e-9)
    }

    @Test
    fun thePreampStepsFromItsLabelsAndDragsAndTheEqClearsAfterItsConfirmation() {
        // shownPreamp is the value the page displays. One tap on preamp_down lowers it by exactly
        // the protocol's preampStep.
        val preamp = model.shownPreamp(model.current!!)
        rule.onNodeWithTag("preamp_down").performClick()
        rule.waitForIdle()
        assertEquals(preamp - model.protocol.preampStep, model.shownPreamp(model.current!!), 1e-9)
        // The page is scrolled up so the preamp bar is on screen. Dragging from its centre to its
        // left edge then lowers the preamp by more than one step.
        rule.onNodeWithTag("page_tune").performTouchInput { swipeUp() }
        rule.onNodeWithTag("preamp_bar").performTouchInput { swipeLeft(startX = centerX, endX = left) }
        rule.waitForIdle()
        assertTrue(model.shownPreamp(model.current!!) < preamp - model.protocol.preampStep)
        rule.onNodeWithTag("tune_clear").performClick()
        // Clearing takes effect only through the confirm button.
        rule.onNodeWithTag("clear_confirm").performClick()
        rule.waitForIdle()
        assertTrue(AppModel.isClear(model.current!!))
    }

    /**
     * Decodes each raw band report at its index and keeps only the registers, so two DAC states
     * compare register by register.
     */
    private fun registers(bands: Map<Int, ByteArray>) = bands.map { (i, band) -> WalkPlay.parseBand(i, band).registers }

    /**
     * Holds the send button for one second of test-clock time. A plain click on tune_send
     * connects, while this hold sends the profile.
     */
    private fun hold() {
        rule.onNodeWithTag("tune_send").performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithTag("tune_send").performTouchInput { up() }
    }

    @Test
    fun aTapConnectsAHoldSendsTheProfileAbComparesItAndAFailedSendOpensItsDetails() {
        val device = rule.activity.device
        val dac = attachDac(rule.activity, StandInWalkPlay(DeviceProtocol.MICRO), GeneratedDevices.CRINEAR_PROTOCOL_MICRO_USB)
        rule.onNodeWithTag("page_tune").performTouchInput { swipeUp() }
        // With a DAC attached but not read, a tap connects and reads it. The test waits for
        // CONNECTED, a snapshot and an idle device.
        rule.onNodeWithTag("tune_send").performClick()
        awaitOnMain { (device.link == Link.CONNECTED && device.snapshot != null && !device.busy).takeIf { it } }
        rule.onNodeWithTag("chip_add").performClick()
        val profile = model.current!!
        hold()
        // The send counts as done only when the history records exactly the profile's bands and
        // preamp as sent, no send is in flight, and the device is idle.
        awaitOnMain { (model.history[profile.id]?.sent == EqState(profile.bands, profile.preampDb) && rule.activity.sender.sendingId == null && !device.busy).takeIf { it } }
        // Pressing and holding A/B switches the bypass on for as long as it is held.
        rule.onNodeWithTag("ab_button").performScrollTo().performTouchInput { down(center) }
        awaitOnMain { device.abBypassed.takeIf { it } }
        // The bypass plays flat bands from the DAC's RAM; its saved EQ stays the profile's.
        val flat = registers(StandInWalkPlay(DeviceProtocol.MICRO).bands)
        assertEquals(flat, registers(dac.bands))
        assertNotEquals(flat, registers(dac.saved))
        rule.onNodeWithTag("ab_button").performTouchInput { up() }
        // Releasing A/B brings the RAM bands back to the saved ones.
        awaitOnMain { (!device.abBypassed && registers(dac.bands) == registers(dac.saved)).takeIf { it } }
        rule.onNodeWithTag("page_tune").performTouchInput { swipeUp() }
        // Clearing the shadow's DAC makes the next hold fail, and the sender records the current
        // profile as failed. A tap then shows the failure's reason instead of connecting.
        StandInConnection.dac = null
        rule.onNodeWithTag("chip_add").performClick()
        hold()
        awaitOnMain { (rule.activity.sender.failedId == model.currentId).takeIf { it } }
        rule.onNodeWithTag("tune_send").performClick()
        rule.onNodeWithTag("send_failure_reason").assertExists()
    }

    @Test
    fun aSlotIsPickedFromTheStripAndRenamedInItsDialogAndTheFiiosAbIsRefused() {
        val device = rule.activity.device
        val dac = attachDac(rule.activity, StandInFiio(DeviceTarget.byRecord.getValue("fiio-ka15").fiio!!), GeneratedDevices.FIIO_KA15_USB)
        device.connect()
        // Connecting is over only when the link is up and the device is neither scanning, busy nor
        // connecting.
        awaitOnMain { (device.link == Link.CONNECTED && !device.scanning && !device.busy && !device.connecting).takeIf { it } }
        // A tap while the DAC is busy is not taken.
        awaitOnMain { (device.selectedSlot == 8 && !device.busy).takeIf { it } ?: null.also { if (!device.busy) rule.onNodeWithTag("slot_8").performClick() } }
        assertEquals(8, dac.activeSlot)
        rule.onNodeWithTag("slot_8").performTouchInput { longClick() }
        rule.onNodeWithTag("slot_name").performTextReplacement("Bass")
        rule.onNodeWithTag("slot_rename_confirm").performClick()
        awaitOnMain { (dac.slots.getValue(8).name == "Bass" && !device.renaming).takeIf { it } }
        rule.onNodeWithTag("slot_8").assertTextEquals("Bass")
        // A FiiO plays no RAM-only bands: its A/B is refused and says why.
        rule.onNodeWithTag("ab_button").performScrollTo().performTouchInput { down(center) }
        // awaitOnMain returns the sender's failure once it is set, and resolve turns it into text
        // with the activity's resources.
        assertEquals("FiiO KA15 does not speak WalkPlay", awaitOnMain { rule.activity.sender.failure }.resolve(rule.activity))
        rule.onNodeWithTag("ab_button").performTouchInput { up() }
        assertFalse(device.abBypassed)
    }

    @Test
    fun aDawnOnOneOfItsOwnPresetsIsNotedAndTheNoteGoesOnItsPeqBank() {
        val device = rule.activity.device
        val dac = attachDac(rule.activity, StandInMoondrop().apply { activeIndex = 3 }, GeneratedDevices.MOONDROP_DAWN_PRO_2_USB)
        device.connect()
        // The refresh below is dropped while the connect read is still finishing.
        awaitOnMain { device.snapshot?.familyState?.takeIf { !device.busy && !device.connecting } }
        rule.onNodeWithTag("family_notes").assertTextEquals(
            "The DAC is on EQ index 3, one of its own presets. Switch the DAC to its PEQ mode (EQ index 7 or 9): HOLD TO SEND writes the EQ the DAC is on.",
        )
        dac.activeIndex = 7
        device.refresh()
        awaitOnMain { (device.snapshot?.familyState?.slot == 7 && !device.busy).takeIf { it } }
        rule.onNodeWithTag("family_notes").assertDoesNotExist()
    }

    @Test
    fun anAllegroTakesAProfileWithAPreampAsItsBandsAtZeroDb() {
        val device = rule.activity.device
        attachDac(rule.activity, StandInKtMicro(), GeneratedDevices.KIWI_EARS_ALLEGRO_MINI_USB)
        device.connect()
        awaitOnMain { device.snapshot?.familyState?.takeIf { !device.busy } }
        // model.create adds a one-band profile with a -3 dB preamp, and the hold sends it.
        val profile = model.create(listOf(Band("b", FilterType.PEAK, 1000.0, -2.0, 1.0, true)), -3.0)
        rule.onNodeWithTag("page_tune").performTouchInput { swipeUp() }
        hold()
        awaitOnMain { (model.history[profile.id]?.sent != null && rule.activity.sender.sendingId == null && !device.busy).takeIf { it } }
        // The refresh re-reads the DAC, so holds is judged against the device's own report after
        // the send. The label must also read "On the DAC".
        device.refresh()
        awaitOnMain { device.takeIf { !it.busy } }
        assertTrue(device.snapshot!!.familyState!!.holds(profile))
        rule.onNodeWithTag("tune_send_label").assertTextEquals("On the DAC")
    }
}
