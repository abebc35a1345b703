/*
 * Launches MainActivity once from an intent shaped by system properties, optionally attaches a DAC
 * picked by its record's family, waits for the library to load and the Compose clock to move on,
 * then prints the semantics tree. The PNG step runs only under native graphics mode and reports a
 * failure instead of failing the run.
 */
package io.github.talvinor.contour

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.stubs.StandInConnection
import io.github.talvinor.contour.stubs.StandInFiio
import io.github.talvinor.contour.stubs.StandInKtMicro
import io.github.talvinor.contour.stubs.StandInMoondrop
import io.github.talvinor.contour.stubs.StandInWalkPlay
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * Starts the app under Robolectric, as the README's start command runs it (not part of the test
 * run): `-Dcontour.dac=<record>` attaches the stand-in DAC of that record, `-Dcontour.view=<file>`
 * opens an EQ file and `-Dcontour.send=<text>` shares EQ text with it. It prints the texts and test
 * tags of what the screen shows, and with `-Drobolectric.graphicsMode=NATIVE` (where Robolectric's native
 * graphics loads) saves target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInConnection::class])
class StartApp {
    @get:Rule(order = 0)
    val touch = inTouchMode()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("contour.view")?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(File(it))) }
        // When both properties are set the send wins: setAction overwrites VIEW, while the file
        // uri from contour.view stays as the data.
        System.getProperty("contour.send")?.let { intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it) }
        var activity: MainActivity? = null
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
        // The DAC is attached after launch, so the app sees it arrive through the attach broadcast
        // while running.
        System.getProperty("contour.dac")?.let { record ->
            val target = DeviceTarget.byRecord.getValue(record)
            // The FiiO record is checked first, then WalkPlay, then the Moondrop family; any other
            // record gets StandInKtMicro.
            val dac = when {
                target.fiio != null -> StandInFiio(target.fiio)
                target.walkplay != null -> StandInWalkPlay(target.walkplay)
                target.family == DeviceTarget.Family.MOONDROP -> StandInMoondrop()
                else -> StandInKtMicro()
            }
            // An unknown record throws here or at getValue, since first and getValue both throw
            // when nothing matches.
            attachDac(activity!!, dac, GeneratedDevices.USB_IDS.first { it.recordId == record })
        }
        rule.waitUntil(20_000) { !activity!!.model.loading }
        // Moves the Compose clock on 3 seconds so delayed content is on screen before the dump.
        rule.mainClock.advanceTimeBy(3_000)
        rule.waitForIdle()
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { print(it, "") }
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) return
        runCatching {
            val view = activity!!.window.decorView
            // A view not yet laid out has zero width, which makes createBitmap throw; runCatching
            // turns that into the "no PNG" line.
            val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved target/screen.png")
        }.onFailure { println("no PNG: ${it.message}") }
    }

    /** One line a node with a test tag or text, indented by depth. */
    private fun print(node: SemanticsNode, indent: String) {
        val tag = node.config.getOrNull(SemanticsProperties.TestTag)
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val described = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val shown = listOfNotNull(tag?.let { "[$it]" }, text, described?.let { "($it)" })
        if (shown.isNotEmpty()) println(indent + shown.joinToString(" "))
        // Children are indented only under nodes that printed something, so the depth counts
        // printed ancestors alone.
        node.children.forEach { print(it, if (shown.isNotEmpty()) "$indent  " else indent) }
    }
}
