package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.devices.GeneratedDevices

/** The SnowSky Melody's configuration, plain and with the pass filter types added. */
object SnowSkyMelody {
    /** Type codes of the pass filters. */
    val PASS_TYPE_CODES = mapOf(
            FilterType.BAND_PASS to 3,
            FilterType.LOW_PASS to 4,
            FilterType.HIGH_PASS to 5,
            FilterType.ALL_PASS to 6,
    )

    val PLAIN = GeneratedDevices.SNOWSKY_MELODY

    /**
     * Map plus lets PASS_TYPE_CODES override any code PLAIN already gives those types. PLAIN
     * itself is unchanged.
     */
    val WITH_PASS = PLAIN.copy(
            typeCodes = PLAIN.typeCodes + PASS_TYPE_CODES,
    )
}
