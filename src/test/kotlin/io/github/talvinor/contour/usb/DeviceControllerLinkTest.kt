/*
 * Walks DeviceController's link state with broadcasts sent to this app and Robolectric's
 * UsbManager shadow, so no hardware is involved. A known DAC attached without permission gives
 * NEEDS_PERMISSION. The app's permission broadcast after the grant gives READY, a snapshot gives
 * CONNECTED, and detaching returns to NO_DAC. A device no target matches is ignored.
 */
package io.github.talvinor.contour.usb

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.stubs.StandInUsb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceControllerLinkTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val usb = shadowOf(context.getSystemService(UsbManager::class.java))
    /**
     * The controller is started as the test class is built, before any broadcast is sent.
     */
    private val controller = DeviceController(context).also { it.start() }

    private fun broadcast(action: String, device: UsbDevice) {
        // Idling the main looper delivers the broadcast before the next assertion reads the link.
        context.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun followsARecognisedDacFromAttachToReadAndBack() {
        assertEquals(Link.NO_DAC, controller.link)
        val dac = StandInUsb.device(GeneratedDevices.CRINEAR_PROTOCOL_MAX_USB)
        usb.addOrUpdateUsbDevice(dac, false)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, dac)
        assertEquals(Link.NEEDS_PERMISSION, controller.link)
        assertEquals(DeviceTarget.MAX, controller.dacTarget)
        usb.addOrUpdateUsbDevice(dac, true)
        broadcast("io.github.talvinor.contour.USB_PERMISSION", dac)
        assertEquals(Link.READY, controller.link)
        // Setting a snapshot alone is enough to move READY to CONNECTED.
        controller.setSnapshot(DacSnapshot("V1", 0, emptyList(), 0, 0, DeviceProtocol.MAX))
        assertEquals(Link.CONNECTED, controller.link)
        // Detaching also drops the snapshot and raises connectionEpoch by exactly one.
        val epoch = controller.connectionEpoch
        usb.removeUsbDevice(dac)
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, dac)
        assertEquals(Link.NO_DAC, controller.link)
        assertNull(controller.snapshot)
        assertEquals(epoch + 1, controller.connectionEpoch)
    }

    @Test
    fun ignoresADeviceItDoesNotKnow() {
        // Even with permission granted, this device leaves the link at NO_DAC and findDac finds
        // nothing.
        val other = StandInUsb.device(0x1234, 0x5678, "Keyboard")
        usb.addOrUpdateUsbDevice(other, true)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, other)
        assertEquals(Link.NO_DAC, controller.link)
        assertNull(controller.findDac())
    }
}
