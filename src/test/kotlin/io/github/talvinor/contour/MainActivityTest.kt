/*
 * Drives MainActivity end to end under Robolectric: each test launches the activity through
 * ActivityScenario, idles the main looper with awaitOnMain until the model has loaded, then acts
 * through Compose test tags, the activity's model, device and sender, or Robolectric shadows for
 * intents, toasts and the content resolver. DACs are plugged in through attachDac or attachUsb,
 * which feed StandInConnection, the shadow named in the class's Config. detach clears
 * StandInConnection.dac after each test so no test inherits a device. Calling start() again inside
 * a test launches a second activity, which shows what survives a restart.
 */
package io.github.talvinor.contour

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import io.github.talvinor.contour.core.ApoText
import java.io.ByteArrayOutputStream
import org.robolectric.shadows.ShadowToast
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.core.devices.UsbIdentity
import io.github.talvinor.contour.stubs.StandInConnection
import io.github.talvinor.contour.stubs.StandInFiio
import io.github.talvinor.contour.stubs.StandInUsb
import io.github.talvinor.contour.stubs.StandInWalkPlay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInConnection::class])
class MainActivityTest {
    /**
     * Order 0 makes this the outer rule, so touch mode is already set when the compose rule runs
     * and the first activity starts.
     */
    @get:Rule(order = 0)
    val touch = inTouchMode()

    /**
     * An empty compose rule launches nothing, so tests can start MainActivity themselves, with
     * their own intents and more than once.
     */
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /** Starts the app as Android does, with [intent] when given, and hands back its activity. */
    private fun start(intent: Intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)): MainActivity {
        // launch returns with the activity resumed and onActivity runs its block before returning,
        // so started is set by the time of the !!.
        var started: MainActivity? = null
        ActivityScenario.launch<MainActivity>(intent).onActivity { started = it }
        return started!!
    }

    /**
     * Lazy, so a test that only calls start with its own intent never launches the default
     * activity as well.
     */
    private val activity by lazy { start() }

    @After
    fun detach() {
        // Clears the DAC so the next test starts with none behind the connection.
        StandInConnection.dac = null
    }

    @Test
    fun theAppStartsAndLoadsItsLibrary() {
        // takeIf gives null while loading is true, which keeps awaitOnMain idling the looper.
        awaitOnMain { activity.model.takeIf { !it.loading } }
        assertFalse(activity.model.loadError)
        assertEquals(activity.model.profiles[0].id, activity.model.currentId)
        rule.onNodeWithTag("play_beta_board").assertExists()
        rule.onNodeWithTag("play_beta_face").assertExists()
        // In the default configuration the status bar icons are dark on a light bar.
        assertTrue(WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
        // Dismissing the beta board with the later button leaves each profile's row_ plus id node
        // to check.
        rule.onNodeWithTag("play_beta_later").performClick()
        activity.model.profiles.forEach { rule.onNodeWithTag("row_" + it.id).assertExists() }
        val kept = activity.model.profiles[1].id
        // The rename is saved at once, and the second launch must read "Kept" back from disk
        // rather than from this model.
        activity.model.update(kept) { it.copy(name = "Kept") }
        activity.model.saveStateNow()
        rule.waitForIdle()
        val again = start()
        assertEquals("Kept", awaitOnMain { again.model.takeIf { !it.loading } }.byId(kept)?.name)
    }

    @Test
    fun joiningTheBetaOpensItsSiteAndNeverKeepsTheBoardAway() {
        awaitOnMain { activity.model.takeIf { !it.loading } }
        rule.onNodeWithTag("play_beta_join").performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // waitUntil polls in real time for up to 5 seconds until no board node is left.
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("play_beta_board").fetchSemanticsNodes().isEmpty() }
        // On this next launch the board is back, since the join did not keep it away and the next
        // line clicks it.
        awaitOnMain { start().model.takeIf { !it.loading } }
        rule.onNodeWithTag("play_beta_never").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("play_beta_board").fetchSemanticsNodes().isEmpty() }
        // A third launch after "never" must show no board at all.
        awaitOnMain { start().model.takeIf { !it.loading } }
        rule.waitForIdle()
        rule.onNodeWithTag("play_beta_board").assertDoesNotExist()
    }

    @Test
    fun aConnectedDacsEqOpensAsAProfileAndAnotherSlotAsAnother() {
        val model = awaitOnMain { activity.model.takeIf { !it.loading } }
        val dac = StandInFiio(DeviceTarget.byRecord.getValue("fiio-ka15").fiio!!)
        // Lowers slot 8's preamp by 40 tenths, which the last assertion reads as exactly -4 dB
        // against the first profile.
        dac.slots.getValue(8).preampTenths -= 40
        attachDac(activity, dac, GeneratedDevices.FIIO_KA15_USB)
        // the DAC connects while the library is still loading: its EQ opens once the library is in
        model.loading = true
        activity.device.connect()
        // connectReads above zero proves the DAC was read while loading was still forced to true.
        awaitOnMain { activity.device.connectReads.takeIf { it > 0 } }
        model.loading = false
        // The loading flag was written outside composition, so apply notifications are sent to let
        // observers see it turn false.
        Snapshot.sendApplyNotifications()
        val fromDac = awaitOnMain { model.current?.takeIf { it.subtitle == "From the DAC" } }
        assertEquals(4, model.profiles.size)
        awaitOnMain { activity.device.takeIf { !it.scanning && !it.busy } }
        // Selecting slot 8 must switch the DAC's active slot and open that slot as a profile
        // distinct from the first.
        activity.editor.select(8)
        val slot8 = awaitOnMain { model.current?.takeIf { it.id != fromDac.id } }
        assertEquals(8, dac.activeSlot)
        assertEquals("USER2", slot8.name)
        assertEquals(-4.0, slot8.preampDb!! - fromDac.preampDb!!, 1e-9)
    }

    @Test
    fun theModelsLimitsAreThoseOfTheDacThatIsAttached() {
        val model = awaitOnMain { activity.model.takeIf { !it.loading } }
        // Plugs in a device with no DAC behind the connection, waits for the model to take its
        // protocol, collects the issues, then unplugs and waits for the model to fall back to
        // DeviceTarget.MICRO.
        fun plugged(identity: UsbIdentity, profile: Profile): List<String> {
            attachUsb(activity, StandInUsb.device(identity))
            rule.waitUntil(20_000) { model.protocol == DeviceTarget.byRecord.getValue(identity.recordId) }
            val issues = model.protocol.issues(profile)
            shadowOf(activity.getSystemService(UsbManager::class.java)).removeUsbDevice(StandInUsb.device(identity))
            broadcastUsb(activity, UsbManager.ACTION_USB_DEVICE_DETACHED, StandInUsb.device(identity))
            rule.waitUntil(20_000) { model.protocol == DeviceTarget.MICRO }
            return issues
        }
        // Eight enabled peak bands, at 1000 to 1007 Hz, with a -12 dB preamp.
        val boosted = Profile("p", "P", bands = List(8) { Band("b$it", FilterType.PEAK, 1000.0 + it, 11.0, 1.0, true) }, preampDb = -12.0)
        assertEquals(emptyList<String>(), plugged(GeneratedDevices.MOONDROP_DAWN_PRO_2_USB, boosted))
        // Once the Dawn Pro 2 is gone, MICRO finds issues in the same profile, so the limits come
        // from the attached device.
        assertTrue(model.protocol.issues(boosted).isNotEmpty())
        val cut = Profile("q", "Q", bands = listOf(Band("b", FilterType.PEAK, 1000.0, -3.0, 1.0, true)), preampDb = -30.0)
        // The Melody accepts the single cut band but rejects the -30 dB preamp as outside its
        // -12..0 dB range, giving exactly one issue.
        assertEquals(listOf("Preamp -30 dB outside -12..0 dB range"), plugged(GeneratedDevices.SNOWSKY_MELODY_USB, cut))
    }

    @Test
    fun aProfileSentToAProtocolMaxIsHeldAndOffersItsAb() {
        val model = awaitOnMain { activity.model.takeIf { !it.loading } }
        // A WalkPlay DAC on DeviceProtocol.MAX behind the Protocol Max USB identity.
        attachDac(activity, StandInWalkPlay(DeviceProtocol.MAX), GeneratedDevices.CRINEAR_PROTOCOL_MAX_USB)
        activity.device.connect()
        // A snapshot with busy false means the connect read has finished.
        awaitOnMain { activity.device.takeIf { it.snapshot != null && !it.busy } }
        val profile = model.create(listOf(Band("b", FilterType.PEAK, 500.0, -2.0, 1.0, true)), -3.0)
        activity.sender.sendProfile(model, profile)
        // Waits until the profile's history entry records the send.
        awaitOnMain { model.history[profile.id]?.sent }
        rule.waitForIdle()
        assertTrue(activity.sender.canAb(profile))
    }

    @Test
    fun aSharedEqTextIsOfferedAndImportingAddsTheProfile() {
        val apo = "Preamp: -2 dB\nFilter 1: ON PK Fc 300 Hz Gain -3 dB Q 1.0\n"
        // The subject extra becomes the offered profile's name.
        val shared = Intent(Intent.ACTION_SEND).setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java).setType("text/plain").putExtra(Intent.EXTRA_TEXT, apo).putExtra(Intent.EXTRA_SUBJECT, "Warm")
        val started = start(shared)
        val model = awaitOnMain { started.model.takeIf { !it.loading } }
        assertEquals("Warm", awaitOnMain { started.incoming }.name)
        // The beta board is not shown while a shared profile is being offered.
        rule.onNodeWithTag("play_beta_board").assertDoesNotExist()
        rule.onNodeWithTag("incoming_confirm").performClick()
        rule.waitForIdle()
        // Confirming clears the offer and makes the imported profile current, its band at the 300
        // Hz of the text's Fc.
        assertEquals(null, started.incoming)
        assertEquals("Warm", model.current!!.name)
        assertEquals(300.0, model.current!!.bands[0].freqHz, 0.0)
    }

    @Test
    fun otherAppsOpenAndShareEqTextWithTheApp() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://files/eq.txt"), "text/plain")
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Preamp: -2 dB")
        for (intent in listOf(view, send)) {
            // resolveActivity goes through the manifest's intent filters, so both a VIEW of a text
            // file and a SEND of plain text must land on MainActivity.
            assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        }
    }

    @Test
    fun aProfileIsSavedAsTextThroughThePickerAndAFailedWriteSaysSo() {
        val model = awaitOnMain { activity.model.takeIf { !it.loading } }
        val profile = model.profiles[0]
        val written = ByteArrayOutputStream()
        val document = Uri.parse("content://documents/out.txt")
        // Writes to this uri go into written, so the saved bytes can be compared.
        shadowOf(activity.contentResolver).registerOutputStream(document, written)
        activity.startSaveTxt(profile.id, "${profile.name} Filters.txt")
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.action)
        assertEquals("${profile.name} Filters.txt", asked.intent.getStringExtra(Intent.EXTRA_TITLE))
        // Hands the picker's answer back as if the user had chosen the document.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(document))
        assertEquals("Saved", awaitOnMain { ShadowToast.getTextOfLatestToast() })
        // The saved file is the profile's APO text with CRLF line endings.
        assertEquals(ApoText.formatProfile(profile).replace("\n", "\r\n"), written.toString(Charsets.UTF_8))
        activity.startSaveTxt(profile.id, "again.txt")
        val again = shadowOf(activity).nextStartedActivityForResult
        // No output stream is registered for this uri, and the test expects the write there to
        // fail with "Not saved".
        val unwritable = Uri.parse("content://documents/refused.txt")
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, Intent().setData(unwritable))
        // Skipping "Saved" keeps the earlier toast from satisfying the wait.
        assertEquals("Not saved", awaitOnMain { ShadowToast.getTextOfLatestToast()?.takeIf { it != "Saved" } })
    }

    @Test
    fun theReviewExtraForcesTheDarkTheme() {
        // The default launch carries no "dark" extra, so no theme is forced.
        assertEquals(null, activity.forcedDark)
        val dark = Intent(activity, MainActivity::class.java).putExtra("dark", true)
        val started = start(dark)
        rule.waitUntil(20_000) { started.forcedDark == true }
        rule.waitForIdle()
        // With the forced dark theme the status bar icons are no longer dark.
        assertFalse(WindowCompat.getInsetsController(started.window, started.window.decorView).isAppearanceLightStatusBars)
    }

    @Test
    @Config(qualifiers = "night")
    fun theThemeFollowsTheSystemsNightMode() {
        awaitOnMain { activity.model.takeIf { !it.loading } }
        rule.waitForIdle()
        // Nothing is forced, yet the status bar icons are light, so the theme follows the system's
        // night mode.
        assertEquals(null, activity.forcedDark)
        assertFalse(WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
    }
}
