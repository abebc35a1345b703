/*
 * Stand-in: a Robolectric shadow of UsbDeviceConnection that hands the HID reports the app sends
 * to a stand-in DAC model and gives back what the model answers. Not a real USB stack.
 */
package io.github.talvinor.contour.stubs

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** A DAC model: takes the reports the host sends, queues the reports it answers with. */
interface StandInDac {
    fun receive(report: ByteArray)

    /** The next report for the host, or null when there is none. */
    fun poll(): ByteArray?

    /** The HID report descriptor the DAC gives when asked; null when it gives none. */
    val reportDescriptor: ByteArray? get() = null
}

@Implements(UsbDeviceConnection::class)
class StandInConnection {
    /** The DAC this connection was opened to; it stays the same when another is attached. */
    private val opened: StandInDac? = dac

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val dac = opened ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            dac.receive(buffer.copyOf(length))
            return length
        }
        val report = dac.poll()
        if (report == null) {
            // A read that gets nothing waits out its timeout on Robolectric's clock, as on a device.
            ShadowSystemClock.advanceBy(Duration.ofMillis(timeout.toLong()))
            return -1
        }
        report.copyInto(buffer, 0, 0, minOf(report.size, length))
        return minOf(report.size, length)
    }

    /** Only the HID report descriptor is answered (GET_DESCRIPTOR of type 0x22). */
    @Implementation
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray, length: Int, timeout: Int): Int {
        val descriptor = opened?.reportDescriptor?.takeIf { request == 6 && value == 0x2200 } ?: return -1
        descriptor.copyInto(buffer, 0, 0, minOf(descriptor.size, length))
        return minOf(descriptor.size, length)
    }

    @Implementation
    fun claimInterface(hid: UsbInterface, force: Boolean): Boolean = true

    @Implementation
    fun releaseInterface(hid: UsbInterface): Boolean = true

    @Implementation
    fun close() {}

    companion object {
        /** The DAC every stand-in connection talks to; null is a DAC that never answers. */
        @JvmStatic
        var dac: StandInDac? = null
    }
}
