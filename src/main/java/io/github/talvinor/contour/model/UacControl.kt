package io.github.talvinor.contour.model

import android.hardware.usb.UsbDeviceConnection
import io.github.talvinor.contour.core.UacDescriptor
import io.github.talvinor.contour.core.native_.ProbeReport
import io.github.talvinor.contour.usb.UsbLog

/**
 * One class-specific GET of a UAC control of [entityId] on [channel], logged to [report] with
 * what [decode] makes of the reply.
 */
fun requestControl(
    connection: UsbDeviceConnection,
    report: ProbeReport,
    control: UacDescriptor.AudioControl,
    entityId: Int,
    name: String,
    selector: Int,
    channel: Int,
    bRequest: Int,
    bytes: Int,
    decode: (ByteArray, Int) -> Any?
) {
    val wValue = (selector shl 8) or channel
    val wIndex = (entityId shl 8) or control.interfaceNumber
    val call = "0x%02x ch%d %s".format(entityId, channel, name)
    require(bRequest in setOf(
        1,2, 0x81,0x82,0x83,0x84)
    )
    report.tx(
        "uac",
        call,
        "bReq %02x wValue %04x wIndex %04x len %d".format(bRequest, wValue, wIndex, bytes)
    )
    try {
        val buf = ByteArray(bytes)
        // Class-specific interface request, device to host
        val n = connection.controlTransfer(161, bRequest, wValue, wIndex, buf, bytes, 500)
        when {
            n < 0 -> report.error("uac", "$call: controlTransfer returned $n")
            n == 0 -> report.noReply("uac", call)
            else -> report.rx("uac", call, "${UsbLog.hex(n, buf)} = ${decode(buf, n)}")
        }
    } catch (e: Exception) {
        report.error("uac", "$call: " + (e.message ?: e.javaClass.simpleName))
    }
}

/** The reply decoder of a control: 21 mute, 23 a UAC 2 volume range, the others one volume in dB. */
fun controlUnpack(kind: Int): (ByteArray, Int) -> Any? = { bytes, n ->
    fun db(at: Int) = ((bytes[at].toInt() and 0xFF) or (bytes[at + 1].toInt() shl 8)) / 256.0
    when (kind) {
        21 -> if (n >= 1) bytes[0].toInt() != 0 else null
        23 -> if (n >= 8) "min %.2f max %.2f res %.2f dB".format(db(2), db(4), db(6)) else null
        else -> if (n >= 2) "%.2f dB".format(db(0)) else null
    }
}
