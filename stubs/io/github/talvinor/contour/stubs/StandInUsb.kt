/*
 * Stand-in: the UsbDevice a DAC of a chosen record shows Android, made without a USB stack. Not
 * a real device.
 */
package io.github.talvinor.contour.stubs

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import io.github.talvinor.contour.core.devices.UsbIdentity
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.reflect.Proxy

object StandInUsb {
    private val serialReader = Class.forName("android.hardware.usb.IUsbSerialReader")

    /** A device with [vendorId], [productId] and [productName] at [path]. */
    fun device(vendorId: Int, productId: Int, productName: String?, path: String = "/dev/bus/usb/001/002"): UsbDevice =
        ReflectionHelpers.callConstructor(
            UsbDevice::class.java,
            ClassParameter.from(String::class.java, path),
            ClassParameter.from(Int::class.java, vendorId), ClassParameter.from(Int::class.java, productId),
            ClassParameter.from(Int::class.java, 0), ClassParameter.from(Int::class.java, 0),
            ClassParameter.from(Int::class.java, 0), ClassParameter.from(String::class.java, ""),
            ClassParameter.from(String::class.java, productName), ClassParameter.from(String::class.java, "1.0"),
            ClassParameter.from(Array<UsbConfiguration>::class.java, emptyArray<UsbConfiguration>()),
            ClassParameter.from(serialReader, Proxy.newProxyInstance(serialReader.classLoader, arrayOf(serialReader)) { _, _, _ -> null }),
            ClassParameter.from(Boolean::class.java, true), ClassParameter.from(Boolean::class.java, false),
            ClassParameter.from(Boolean::class.java, false), ClassParameter.from(Boolean::class.java, false),
            ClassParameter.from(Boolean::class.java, false),
        )

    /** The device of a record's USB identity. */
    fun device(identity: UsbIdentity): UsbDevice = device(identity.vendorId, identity.productId, identity.productName)
}
