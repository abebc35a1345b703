package io.github.talvinor.contour.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.SystemClock
import io.github.talvinor.contour.core.native_.FiioCodec
import io.github.talvinor.contour.core.native_.NativeHidReports
import io.github.talvinor.contour.core.target
import java.io.Closeable
import java.io.IOException

/**
 * One opened HID interface of a DAC: reports go out through its OUT endpoint and come in from its
 * IN endpoint. [checkSession] runs the session guard, which throws once the DAC is gone.
 */
class HidTransport(
    internal val connection: UsbDeviceConnection,
    internal val hid: UsbInterface,
    internal val input: UsbEndpoint,
    internal val output: UsbEndpoint,
    private val guard: () -> Unit,
    /** The native report sizes from the HID report descriptor, when known. */
    @JvmField val nativeReports: NativeHidReports.Shape? = null,
) : Closeable {
    fun checkSession() = guard()

    /** Sends one report, its id first. */
    fun send(report: ByteArray) {
        checkSession()
        if (connection.bulkTransfer(output, report, report.size, WRITE_TIMEOUT_MS) < 0) throw IOException("HID write failed")
    }

    /** Sends [payload] as native report [reportId], zero-padded to the report's size. */
    fun sendNative(reportId: Int, payload: ByteArray) {
        val size = requireNotNull(nativeReports) { "No native report shapes" }.rawSize(reportId, NativeHidReports.Kind.OUTPUT)
        require(payload.size < size) { "Payload of ${payload.size} bytes exceeds report $reportId" }
        send(byteArrayOf(reportId.toByte()) + payload.copyOf(size - 1))
    }

    /** One input report, or null when none came within [timeoutMs]. */
    fun receive(timeoutMs: Int): ByteArray? {
        val buffer = ByteArray(input.maxPacketSize.coerceAtLeast(64))
        val n = connection.bulkTransfer(input, buffer, buffer.size, timeoutMs.coerceAtLeast(1))
        return if (n > 0) buffer.copyOf(n) else null
    }

    /** Drops the input reports already waiting. */
    fun drain() {
        while (receive(DRAIN_MS) != null) checkSession()
    }

    /** Sends native report [reportId] and returns the payload of the first reply [accept] takes. */
    fun requestNative(reportId: Int, payload: ByteArray, accept: (ByteArray) -> Boolean): ByteArray {
        val shape = requireNotNull(nativeReports) { "No native report shapes" }
        drain()
        sendNative(reportId, payload)
        val deadline = SystemClock.elapsedRealtime() + REPLY_MS
        while (true) {
            checkSession()
            val budget = deadline - SystemClock.elapsedRealtime()
            if (budget <= 0) break
            val raw = receive(budget.toInt()) ?: break
            if ((raw[0].toInt() and 0xff) != reportId) continue
            val reply = runCatching { shape.payload(reportId, raw) }.getOrNull() ?: continue
            if (accept(reply)) return reply
        }
        // The words "timed out" make FailureText show the no-answer line.
        throw IOException("Native request timed out or returned invalid state")
    }

    override fun close() {
        connection.releaseInterface(hid)
        connection.close()
    }

    private companion object {
        const val WRITE_TIMEOUT_MS = 1000
        const val DRAIN_MS = 5
        const val REPLY_MS = 200L
    }
}

/**
 * Opens a FiiO [device]'s HID interface with the native report sizes its HID report descriptor
 * declares, checked against its protocol for the native report.
 */
fun UsbManager.open(device: UsbDevice, guard: () -> Unit): HidTransport {
    val target = target(device) ?: throw IOException("${device.productName} is not a DAC Contour knows")
    val plain = openHidTransport(device, guard)
    val descriptor = ByteArray(4096)
    val n = plain.connection.controlTransfer(0x81, 6, 0x2200, plain.hid.id, descriptor, descriptor.size, 1000)
    if (n <= 0) {
        plain.close()
        throw IOException("No HID report descriptor from ${device.productName}")
    }
    val shape = runCatching { NativeHidReports.shapeOf(descriptor.copyOf(n)).also { it.qualify(target, FiioCodec.REPORT_ID) } }
        .getOrElse { plain.close(); throw it }
    return HidTransport(plain.connection, plain.hid, plain.input, plain.output, guard, shape)
}

/** Opens [device]'s HID interface (class 3) with its interrupt IN and OUT endpoints. */
fun UsbManager.openHidTransport(device: UsbDevice, guard: () -> Unit = {}): HidTransport {
    val hid = (0 until device.interfaceCount).map { device.getInterface(it) }
        .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_HID }
        ?: throw IOException("${device.productName} has no HID interface")
    val endpoints = (0 until hid.endpointCount).map { hid.getEndpoint(it) }
    val input = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: throw IOException("No HID IN endpoint")
    val output = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: throw IOException("No HID OUT endpoint")
    val connection = openDevice(device) ?: throw IOException("openDevice failed (permission?)")
    if (!connection.claimInterface(hid, true)) {
        connection.close()
        throw IOException("Cannot claim the HID interface of ${device.productName}")
    }
    return HidTransport(connection, hid, input, output, guard)
}
