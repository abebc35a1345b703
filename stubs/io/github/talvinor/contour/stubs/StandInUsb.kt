/*
 * Stand-in: the UsbDevice a DAC of a chosen record shows Android, made without a USB stack. Not
 * a real device.
 */
package io.github.talvinor.contour.stubs

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.Parcelable
import io.github.talvinor.contour.core.devices.UsbIdentity
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.reflect.Proxy

object StandInUsb {
    /**
     * Every call through this proxy returns null, so the device's serial number reads as null
     * here; on Android the reader gives the real serial, or throws SecurityException when the app
     * lacks permission.
     */
    private val serialReader = Class.forName("android.hardware.usb.IUsbSerialReader")

    /** A device with [vendorId], [productId] and [productName] at [path], with one HID interface. */
    fun device(vendorId: Int, productId: Int, productName: String?, path: String = "/dev/bus/usb/001/002"): UsbDevice =
        ReflectionHelpers.callConstructor(
            UsbDevice::class.java,
            ClassParameter.from(String::class.java, path),
            ClassParameter.from(Int::class.java, vendorId), ClassParameter.from(Int::class.java, productId),
            ClassParameter.from(Int::class.java, 0), ClassParameter.from(Int::class.java, 0),
            ClassParameter.from(Int::class.java, 0), ClassParameter.from(String::class.java, ""),
            ClassParameter.from(String::class.java, productName), ClassParameter.from(String::class.java, "1.0"),
            ClassParameter.from(Array<UsbConfiguration>::class.java, arrayOf(hidConfiguration())),
            ClassParameter.from(serialReader, Proxy.newProxyInstance(serialReader.classLoader, arrayOf(serialReader)) { _, _, _ -> null }),
            ClassParameter.from(Boolean::class.java, true), ClassParameter.from(Boolean::class.java, false),
            ClassParameter.from(Boolean::class.java, false), ClassParameter.from(Boolean::class.java, false),
            ClassParameter.from(Boolean::class.java, false),
        )

    private fun endpoint(address: Int) = ReflectionHelpers.callConstructor(
        UsbEndpoint::class.java, ClassParameter.from(Int::class.java, address), ClassParameter.from(Int::class.java, 3),
        ClassParameter.from(Int::class.java, 64), ClassParameter.from(Int::class.java, 1),
    )

    /** One configuration holding a HID interface with an interrupt IN and OUT endpoint. */
    private fun hidConfiguration(): UsbConfiguration {
        val hid = ReflectionHelpers.callConstructor(
            UsbInterface::class.java, ClassParameter.from(Int::class.java, 3), ClassParameter.from(Int::class.java, 0),
            ClassParameter.from(String::class.java, "HID"), ClassParameter.from(Int::class.java, 3),
            ClassParameter.from(Int::class.java, 0), ClassParameter.from(Int::class.java, 0),
        )
        ReflectionHelpers.callInstanceMethod<Unit>(hid, "setEndpoints",
            ClassParameter.from(Array<Parcelable>::class.java, arrayOf<Parcelable>(endpoint(0x81), endpoint(0x01))))
        val configuration = UsbConfiguration(1, "", 0, 100)
        ReflectionHelpers.callInstanceMethod<Unit>(configuration, "setInterfaces",
            ClassParameter.from(Array<Parcelable>::class.java, arrayOf<Parcelable>(hid)))
        return configuration
    }

    /** The device of a record's USB identity. */
    fun device(identity: UsbIdentity): UsbDevice = device(identity.vendorId, identity.productId, identity.productName)
}
