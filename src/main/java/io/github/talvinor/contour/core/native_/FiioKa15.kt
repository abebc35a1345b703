package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.devices.GeneratedDevices

// FIIO KA15 config overlays.
internal object FiioKa15 {
    /**
     * Declared before WITH_PASS, which reads it during object initialization.
     */
    val PLAIN = GeneratedDevices.FIIO_KA15
    // KA15 config with the pass-type codes added to its type-code table
    val WITH_PASS = PLAIN.copy(typeCodes = PLAIN.typeCodes + SnowSkyMelody.PASS_TYPE_CODES)
}
