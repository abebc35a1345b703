/*
 * Drives Sender against StandInWalkPlay in MICRO protocol through a DeviceController under
 * Robolectric, with StandInConnection as the shadow whose dac field is set to this instance.
 * attach must run before a send: it plugs the MICRO USB identity, clears model.loading and waits
 * for a device snapshot. detach clears the dac field after each test, so no DAC carries over to
 * the next one.
 */
package io.github.talvinor.contour.model

import io.github.talvinor.contour.awaitOnMain
import io.github.talvinor.contour.attachUsb
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.stubs.StandInConnection
import io.github.talvinor.contour.stubs.StandInUsb
import io.github.talvinor.contour.stubs.StandInWalkPlay
import io.github.talvinor.contour.usb.DeviceController
import kotlinx.coroutines.MainScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInConnection::class])
class SenderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val dac = StandInWalkPlay(DeviceProtocol.MICRO).also { StandInConnection.dac = it }
    private val device = DeviceController(context).also { it.start() }
    private val model = AppModel(context, AppModel.Names("From the DAC") { "Profile $it" }, MainScope())
    private val sender = Sender(device, MainScope())

    private fun attach() {
        attachUsb(context, StandInUsb.device(GeneratedDevices.CRINEAR_PROTOCOL_MICRO_USB))
        // This model is constructed directly and never loaded, so loading is cleared by hand.
        model.loading = false
        device.connect()
        awaitOnMain(30) { device.snapshot }
    }

    @After
    fun detach() {
        StandInConnection.dac = null
    }

    @Test
    fun aSentProfileBecomesTheSentEqAndARefusalSaysWhy() {
        attach()
        val profile = model.create(listOf(Band("b", FilterType.PEAK, 500.0, -2.0, 1.0, true)), -3.0)
        sender.sendProfile(model, profile)
        // The send has landed once history records a sent EQ. The DAC's preamp then reads -3, from
        // the profile's -3.0.
        awaitOnMain(30) { model.history[profile.id]?.sent }
        assertEquals(-3, dac.preamp)
        // Eleven bands are more than this DAC takes, so the send is refused. failedId names the
        // profile, and failure resolves to a non-empty message.
        val tooMany = model.create(List(11) { Band("b$it", FilterType.PEAK, 1000.0, 1.0, 1.0, true) }, null)
        sender.sendProfile(model, tooMany)
        assertEquals(tooMany.id, awaitOnMain(30) { sender.failedId })
        assertTrue(sender.failure!!.resolve(context).isNotEmpty())
    }
}
