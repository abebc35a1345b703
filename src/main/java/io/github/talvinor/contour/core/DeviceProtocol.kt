package io.github.talvinor.contour.core

import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.core.devices.WalkPlayData

/** The WalkPlay protocol variants. */
enum class DeviceProtocol(@JvmField val data: WalkPlayData) {
    MICRO(GeneratedDevices.CRINEAR_PROTOCOL_MICRO),
    MAX(GeneratedDevices.CRINEAR_PROTOCOL_MAX),
    TRN(GeneratedDevices.TRN_BLACK_PEARL);

    val caps: DeviceCapabilities = data.caps()

    /** The highest preamp, in whole dB. */
    val preampMax: Int get() = data.preampMaxDb
}
