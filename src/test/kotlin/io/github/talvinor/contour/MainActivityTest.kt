package io.github.talvinor.contour

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.stubs.StandInConnection
import io.github.talvinor.contour.stubs.StandInFiio
import io.github.talvinor.contour.stubs.StandInUsb
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInConnection::class])
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun <T> await(value: () -> T?): T {
        val end = System.nanoTime() + 60_000_000_000L
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            value()?.let { return it }
            Thread.sleep(5)
        }
        fail("timed out")
        throw AssertionError()
    }

    @After
    fun detach() {
        StandInConnection.dac = null
    }

    @Test
    fun theAppStartsAndLoadsItsLibrary() {
        await { activity.model.takeIf { !it.loading } }
        assertFalse(activity.model.loadError)
        assertEquals(activity.model.profiles[0].id, activity.model.currentId)
    }

    @Test
    fun aConnectedDacsEqOpensAsAProfileAndAnotherSlotAsAnother() {
        val model = await { activity.model.takeIf { !it.loading } }
        val dac = StandInFiio(DeviceTarget.byRecord.getValue("fiio-ka15").fiio!!).also { StandInConnection.dac = it }
        dac.slots.getValue(8).preampTenths -= 40
        val device = StandInUsb.device(GeneratedDevices.FIIO_KA15_USB)
        shadowOf(activity.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device).setPackage(activity.packageName))
        activity.device.connect()
        val fromDac = await { model.current?.takeIf { it.subtitle == "From the DAC" } }
        assertEquals(4, model.profiles.size)
        await { activity.device.takeIf { !it.scanning && !it.busy } }
        activity.editor.select(8)
        val slot8 = await { model.current?.takeIf { it.id != fromDac.id } }
        assertEquals(8, dac.activeSlot)
        assertEquals("USER2", slot8.name)
        assertEquals(-4.0, slot8.preampDb!! - fromDac.preampDb!!, 1e-9)
    }
}
