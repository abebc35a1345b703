package io.github.talvinor.contour.usb

import android.hardware.usb.UsbDevice
import io.github.talvinor.contour.core.DeviceTarget

/** An attached DAC that Contour recognised; [key] names its connection in logs and saved links. */
class DacHandle(val usb: UsbDevice, val target: DeviceTarget, @JvmField val key: String)
