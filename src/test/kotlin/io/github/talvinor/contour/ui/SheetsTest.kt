package io.github.talvinor.contour.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import io.github.talvinor.contour.attachDac
import io.github.talvinor.contour.awaitOnMain
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.stubs.StandInWalkPlay
import io.github.talvinor.contour.usb.Link
import io.github.talvinor.contour.stubs.StandInConnection
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInConnection::class], qualifiers = "w411dp-h891dp")
class SheetsTest : AppPageTest() {
    @Before
    fun letTheBoardGo() {
        // Moves the test clock on by a second before every test, so whatever the first frames
        // schedule on that clock has run before the first click.
        rule.mainClock.advanceTimeBy(1_000)
    }

    @Test
    fun theEditSheetRenamesSharesDuplicatesAndClears() {
        // The first profile in the model is the one edited, and its id builds the row tags such as
        // "row_<id>_edit".
        val profile = model.profiles[0]
        rule.onNodeWithTag("row_" + profile.id + "_edit").performClick()
        rule.onNodeWithTag("edit_name").performTextReplacement("Bright")
        rule.onNodeWithTag("edit_headphones").performTextReplacement("HD 600")
        rule.onNodeWithTag("icon_star").performClick()
        // The typed fields and the icon tap change the stored profile before the sheet is closed,
        // so the check reads the model rather than the screen.
        val edited = model.byId(profile.id)!!
        assertEquals(listOf("Bright", "HD 600", "star"), listOf(edited.name, edited.headphones, edited.icon))
        rule.onNodeWithTag("edit_done").performClick()
        // waitForIdle lets the closing sheet leave the tree before its name field is checked gone.
        rule.waitForIdle()
        rule.onNodeWithTag("edit_name").assertDoesNotExist()
        rule.onNodeWithTag("row_" + profile.id + "_edit").performClick()
        rule.onNodeWithTag("edit_share").performClick()
        // The started activity carries the real send intent as its EXTRA_INTENT, and that intent's
        // text is the profile as EQ text opening with "Preamp:".
        val shared = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Preamp:"))
        rule.onNodeWithTag("edit_save_txt").performClick()
        // Saving as text asks the system to create a document through a started-for-result intent.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(rule.activity).nextStartedActivityForResult.intent.action)
        // The count is taken just before Duplicate, so the check is exactly one more profile.
        val count = model.profiles.size
        rule.onNodeWithTag("edit_duplicate").performClick()
        rule.waitForIdle()
        assertEquals(count + 1, model.profiles.size)
        rule.onNodeWithTag("row_" + profile.id + "_edit").performClick()
        rule.onNodeWithTag("edit_clear").performClick()
        rule.waitForIdle()
        // AppModel.isClear is the test that Clear reset the same profile that was edited.
        assertTrue(AppModel.isClear(model.byId(profile.id)!!))
    }

    @Test
    fun theNewSheetMakesAFlatProfileAndReadsTheClipboardAndAFile() {
        val count = model.profiles.size
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)!!
        // Clipboard text that does not parse as EQ leaves the paste option disabled and shows the
        // notice, while the flat option still makes a profile.
        clipboard.setPrimaryClip(ClipData.newPlainText("eq", "not an EQ"))
        rule.onNodeWithTag("library-new-slot").performClick()
        rule.onNodeWithTag("new_paste").assertIsNotEnabled()
        rule.onNodeWithText("No EQ text on the clipboard").assertExists()
        rule.onNodeWithTag("new_empty").performClick()
        rule.waitForIdle()
        assertEquals(count + 1, model.profiles.size)

        // Two lines of EQ text; after the paste the new profile is current and its first band has
        // Filter 1's 250 Hz.
        clipboard.setPrimaryClip(ClipData.newPlainText("eq", "Preamp: -3 dB\nFilter 1: ON PK Fc 250 Hz Gain -2 dB Q 0.7\n"))
        rule.onNodeWithTag("library-new-slot").performClick()
        rule.onNodeWithTag("new_paste").assertIsEnabled().performClick()
        // The model is polled for up to five seconds for the second new profile rather than
        // trusting the next idle.
        rule.waitUntil(5_000) { model.profiles.size == count + 2 }
        assertEquals(250.0, model.current!!.bands[0].freqHz, 0.0)

        // The file is written to the cache dir so a file Uri to it can be handed back as the
        // picker's answer.
        val file = File(rule.activity.cacheDir, "eq.txt").apply { writeText("Filter 1: ON LS Fc 105 Hz Gain 4 dB Q 0.71\n") }
        rule.onNodeWithTag("library-new-slot").performClick()
        rule.onNodeWithTag("new_file").performClick()
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        // receiveResult plays the picker's reply with RESULT_OK and the file's Uri, which the app
        // reads into the third new profile, with its 105 Hz shelf first.
        shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitUntil(10_000) { model.profiles.size == count + 3 }
        assertEquals(105.0, model.current!!.bands[0].freqHz, 0.0)
    }

    @Test
    fun theLicencesAndTheServiceScreenOpenFromTheHeaderAndBackClosesThem() {
        rule.onNodeWithTag("licences").performClick()
        rule.onNodeWithText("Kotlin standard library").assertExists()
        // Each screen is left through the activity's back dispatcher; the last check proves the
        // service screen really closed.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        rule.onNodeWithTag("device_status").performClick()
        // No DAC is attached in this test, so the service screen reports it as not connected.
        rule.onNodeWithText("DAC: not connected").assertExists()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        rule.onNodeWithText("DAC: not connected").assertDoesNotExist()
    }

    @Test
    fun theNewSheetTakesTheDacsEqOnceTheDacIsRead() {
        val device = rule.activity.device
        rule.onNodeWithTag("library-new-slot").performClick()
        // Taking the DAC's EQ stays disabled until a DAC has been read, so the sheet is closed
        // with back before any DAC is attached.
        rule.onNodeWithTag("new_dac").assertIsNotEnabled()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        attachDac(rule.activity, StandInWalkPlay(DeviceProtocol.MICRO), GeneratedDevices.CRINEAR_PROTOCOL_MICRO_USB)
        device.connect()
        // The block yields null until the controller holds a snapshot and is idle, which is when
        // the DAC counts as read.
        awaitOnMain { (device.snapshot != null && !device.busy).takeIf { it } }
        rule.onNodeWithTag("row_" + model.profiles.last().id).performClick()
        rule.onNodeWithTag("library-new-slot").performClick()
        rule.onNodeWithTag("new_dac").assertIsEnabled().performClick()
        rule.waitForIdle()
        // The profile made from the DAC must match the snapshot it came from, and taking it closes
        // the sheet.
        assertTrue(device.snapshot!!.matches(model.current!!))
        rule.onNodeWithTag("new_dac").assertDoesNotExist()
    }

    @Test
    fun theServiceScreensButtonsRunOnADacNotYetReadAndItsLogShows() {
        val device = rule.activity.device
        attachDac(rule.activity, StandInWalkPlay(DeviceProtocol.MICRO), GeneratedDevices.CRINEAR_PROTOCOL_MICRO_USB)
        rule.onNodeWithTag("device_status").performClick()
        // Apply EQ1 is enabled on a DAC that is attached but not yet read, and running it leaves
        // the link CONNECTED with a verified last write.
        rule.onNodeWithText("Apply EQ1").assertIsEnabled().performClick()
        awaitOnMain { device.lastResult?.takeIf { !device.busy } }
        rule.onNodeWithText("last write: verified", substring = true).assertExists()
        assertEquals(Link.CONNECTED, device.link)
        // After that write, "Read active" is disabled.
        rule.onNodeWithText("Read active").assertIsNotEnabled()
        val line = device.log.value.last()
        // The log's last line is on screen until the Log button is tapped, after which no node
        // shows it.
        assertTrue(rule.onAllNodesWithText(line).fetchSemanticsNodes().isNotEmpty())
        rule.onNodeWithText("Log").performClick()
        rule.onAllNodesWithText(line).assertCountEquals(0)
    }
}
