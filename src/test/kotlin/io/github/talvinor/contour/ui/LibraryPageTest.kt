/*
 * Drives the library page of MainActivity through its test tags. The tests cover sending from a
 * row, making a profile current, swipe-to-archive and its undo, the archive section, the tray's
 * delete, the menu's mark-as-sent and sync-all, the save-error banner, the page bar, and the right
 * swipe that keeps or restores the sent EQ. Most checks wait on AppModel fields such as archived,
 * history and saveError rather than on the screen.
 */
package io.github.talvinor.contour.ui

import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import io.github.talvinor.contour.attachDac
import io.github.talvinor.contour.awaitOnMain
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.model.EqState
import java.io.File
import io.github.talvinor.contour.stubs.StandInConnection
import io.github.talvinor.contour.stubs.StandInWalkPlay

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInConnection::class])
class LibraryPageTest : AppPageTest() {
    @Before
    fun letTheBoardGo() {
        rule.mainClock.advanceTimeBy(1_000)
    }

    @Test
    fun aProfileIsSentFromItsRowToTheAttachedDac() {
        attachDac(rule.activity, StandInWalkPlay(DeviceProtocol.MICRO), GeneratedDevices.CRINEAR_PROTOCOL_MICRO_USB)
        rule.activity.device.connect()
        // The row's send button is tapped only after the DAC is connected, idle and has a known
        // dacTarget.
        rule.waitUntil(20_000) { !rule.activity.device.busy && rule.activity.device.dacTarget != null }
        val second = model.profiles[1]
        rule.onNodeWithTag("row_" + second.id + "_send").performClick()
        // The send is done when history's sent EQ equals the profile's bands and preamp.
        rule.waitUntil(30_000) { model.history[second.id]?.sent == EqState(second.bands, second.preampDb) }
        rule.onNodeWithTag("tab_2").assertExists()
        // Waits for the sender and device to go idle, so the test ends with no work left on the
        // DAC.
        rule.waitUntil(30_000) { rule.activity.sender.sendingId == null && !rule.activity.device.busy }
    }

    @Test
    fun tappingAProfileMakesItCurrent() {
        val second = model.profiles[1]
        rule.onNodeWithTag("row_" + second.id).performClick()
        rule.waitForIdle()
        assertEquals(second.id, model.currentId)
    }

    @Test
    fun aFullSwipeArchivesTheProfileAndUndoBringsItBack() {
        val first = model.profiles[0]
        // The finger goes down 1 px inside the right edge and moves left ten times by 9% of the
        // width, 90% in all, without lifting. This lets the full-swipe state be checked before
        // release.
        val row = rule.onNodeWithTag("row_" + first.id).performTouchInput { down(centerRight - Offset(1f, 0f)); repeat(10) { moveBy(Offset(-width * 0.09f, 0f)) } }
        // Held past the threshold, the row arms its full swipe with a detent.
        rule.waitForIdle()
        // The view that records haptics is found two levels below android.R.id.content.
        // SEGMENT_FREQUENT_TICK there shows the detent fired.
        val composeView = (rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        assertEquals(HapticFeedbackConstants.SEGMENT_FREQUENT_TICK, shadowOf(composeView).lastHapticFeedbackPerformed())
        // Lifting the finger archives the profile, and the snackbar's Undo reverses it.
        row.performTouchInput { up() }
        rule.waitUntil(5_000) { model.byId(first.id)?.archived == true }
        rule.onNodeWithText("Undo").performClick()
        rule.waitUntil(5_000) { model.byId(first.id)?.archived == false }
        assertFalse(model.byId(first.id)!!.archived)
    }

    /** Opens the tray of [id]'s row and taps its button [tag]. */
    private fun tray(id: String, tag: String) {
        // A partial left swipe, 45% of the width, opens the tray without archiving.
        val row = rule.onNodeWithTag("row_$id").performTouchInput { swipeLeft(startX = right - 1f, endX = right - width * 0.45f) }
        val bounds = row.fetchSemanticsNode().boundsInRoot
        // Several rows can carry a button with the same tag, so the match also requires the
        // button's centre to lie within this row's vertical bounds.
        rule.onNode(hasTestTag(tag) and SemanticsMatcher("in the row") { it.boundsInRoot.center.y in bounds.top..bounds.bottom }).performClick()
    }

    @Test
    fun theArchiveSectionOpensAndRestoresOrDeletesAProfile() {
        val (first, second) = model.profiles
        // Both profiles are archived, so their rows appear in the archive section once it opens.
        model.update(first.id) { it.copy(archived = true) }
        model.update(second.id) { it.copy(archived = true) }
        rule.onNodeWithTag("archive_header").performClick()
        // A full left swipe on an archived row restores it. Opening the section is saved in the ui
        // preferences as archiveOpen.
        rule.onNodeWithTag("row_" + first.id).performTouchInput { swipeLeft(startX = right - 1f, endX = left + 1f) }
        rule.waitUntil(5_000) { model.byId(first.id)?.archived == false }
        assertTrue(rule.activity.getSharedPreferences("ui", 0).getBoolean("archiveOpen", false))
        tray(second.id, "delete")
        awaitOnMain(20) { (model.byId(second.id) == null).takeIf { it } }
    }
    @Test
    fun theMenuMarksAllAsSentAndSyncsAllThroughItsDialog() {
        rule.onNodeWithTag("library_menu").performClick()
        // Mark sent sets every profile's sent EQ to its current bands and preamp.
        rule.onNodeWithTag("menu_mark_sent").performClick()
        rule.waitForIdle()
        model.profiles.forEach { assertEquals(EqState(it.bands, it.preampDb), model.history[it.id]?.sent) }
        rule.onNodeWithTag("library_menu").performClick()
        rule.onNodeWithTag("menu_sync_all").performClick()
        // Cancel closes the sync-all dialog. The menu is then opened again to confirm.
        rule.onNodeWithTag("sync_all_cancel").performClick()
        rule.onNodeWithTag("sync_all_dialog").assertDoesNotExist()
        rule.onNodeWithTag("library_menu").performClick()
        rule.onNodeWithTag("menu_sync_all").performClick()
        rule.onNodeWithTag("sync_all_confirm").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("All profiles written").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aFailedSaveShowsItsBannerAndRetryWritesAgain() {
        val files = rule.activity.filesDir
        // Replacing the profiles directory with an empty file of the same name makes the next save
        // fail, which sets saveError and shows the banner. Putting the directory back lets Retry
        // write the rename.
        File(files, "profiles").renameTo(File(files, "aside"))
        File(files, "profiles").writeText("")
        model.update(model.profiles[0].id) { it.copy(name = "Renamed") }
        awaitOnMain { model.saveError.takeIf { it } }
        File(files, "profiles").delete()
        File(files, "aside").renameTo(File(files, "profiles"))
        rule.onNodeWithText("Retry").performClick()
        awaitOnMain { model.saveError.takeIf { !it } }
        assertTrue(File(files, "profiles/" + model.profiles[0].id + ".json").readText().contains("Renamed"))
    }

    @Test
    fun thePageBarOpensTheTunePageAndBackReturnsToTheLibrary() {
        rule.onNodeWithTag("tab_0").performClick()
        rule.onNodeWithTag("page_tune").assertIsDisplayed()
        // Back from the tune page returns to the library instead of leaving the activity.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        rule.onNodeWithTag("page_library").assertIsDisplayed()
    }

    @Test
    fun aSwipeTheOtherWayKeepsThePhonesEqAsSentOrRestoresTheSentEq() {
        // The first profile with bands, so that the empty sent EQ set next differs from it.
        val first = model.profiles.first { it.bands.isNotEmpty() }
        val row = rule.onNodeWithTag("row_" + first.id)
        model.setSent(first.id, EqState(emptyList(), first.preampDb))
        // A full right swipe takes the phone's EQ as the sent EQ.
        row.performTouchInput { swipeRight(startX = left + 1f, endX = right - 1f) }
        rule.waitUntil(5_000) { model.history[first.id]?.sent == EqState(first.bands, first.preampDb) }
        // The snackbar that the swipe showed lies over the first rows until it times out.
        rule.mainClock.advanceTimeBy(11_000)
        model.setSent(first.id, EqState(emptyList(), first.preampDb))
        // A partial right swipe to 45% shows restore_sent instead. Tapping it copies the sent EQ,
        // here with empty bands, onto the profile.
        row.performTouchInput { swipeRight(startX = left + 1f, endX = left + width * 0.45f) }
        rule.waitForIdle()
        rule.onNodeWithTag("restore_sent").performClick()
        rule.waitUntil(5_000) { model.byId(first.id)!!.bands.isEmpty() }
    }

    @Test
    fun theCurrentRowWigglesAsTheSwipeHint() {
        val row = rule.onNodeWithTag("row_" + model.currentId)
        rule.mainClock.advanceTimeBy(1_000)
        // The row's resting left edge is read after one second. With autoAdvance off, the clock is
        // then stepped 20 ms at a time, up to 8 s, until the row sits more than 1 px left of rest.
        val rest = row.fetchSemanticsNode().boundsInRoot.left
        rule.mainClock.autoAdvance = false
        assertTrue((0 until 400).any { rule.mainClock.advanceTimeBy(20); row.fetchSemanticsNode().boundsInRoot.left < rest - 1f })
    }

    @Test
    fun aRowsTrayDeletesTheProfileAndUndoBringsItBack() {
        val first = model.profiles[0]
        tray(first.id, "delete")
        // Waits up to 20 s for the tray delete to land before Undo on the snackbar brings the
        // profile back.
        awaitOnMain(20) { (model.byId(first.id) == null).takeIf { it } }
        rule.onNodeWithText("Undo").performClick()
        rule.waitUntil(5_000) { model.byId(first.id) != null }
    }
}
