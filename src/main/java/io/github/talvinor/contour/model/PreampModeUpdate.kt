/*
 * Builds profile updates that switch a profile between automatic and manual preamp. Kind 0 is the
 * update itself and turns a profile into its new version. Kind 1 runs repository.update on the
 * current profile with a new kind 0 instance that carries the same flag. The two constructors take
 * the same values in a different order, and the order alone sets the kind.
 */
package io.github.talvinor.contour.model

import io.github.talvinor.contour.core.Preamp
import io.github.talvinor.contour.core.Profile
import kotlin.math.ceil
import kotlin.math.floor

class PreampModeUpdate : Function1<Any?, Any?> {
    val kind: Byte
    val repository: AppModel
    val auto: Boolean

    constructor(repository: AppModel, auto: Boolean) {
        kind = 1
        this.repository = repository
        this.auto = auto
    }

    constructor(auto: Boolean, repository: AppModel) {
        kind = 0
        this.auto = auto
        this.repository = repository
    }

    override fun invoke(p: Any?): Any? = when (kind.toInt()) {
        0 -> {
            var profile = p as Profile
            val bands = profile.bands
            if (auto) {
                // Automatic mode is set only if shownPreamp accepts the profile without a stored
                // preamp; on failure the profile stays as it is.
                if (runCatching { repository.shownPreamp(profile.copy(preampDb = null)) }.isSuccess) {
                    profile = profile.copy(preampDb = null)
                }
            } else if (repository.protocol.autoRefusal(bands) == null) {
                val protocol = repository.protocol
                val rules = protocol.preampRules
                var preamp: Double? = null
                if (rules != null) {
                    val device = runCatching { rules.devicePreamp(bands, null) }.getOrNull()
                    if (device != null) {
                        // First tenth-dB value whose sum with the shelf offset floors back to the device preamp.
                        val first = ceil((device - rules.shelfOffset(bands) - 1e-06) * 10.0).toLong()
                        // Only four tenth-dB steps are tried; if none floors back to the device
                        // value, preamp stays null.
                        for (step in first..first + 3L) {
                            val candidate = step / 10.0
                            if (floor(rules.shelfOffset(bands) + candidate + 1e-06).toInt() == device) {
                                preamp = candidate
                                break
                            }
                        }
                    }
                }
                if (preamp == null) {
                    // Fallback: the displayed preamp rounded down to the protocol's step, or null
                    // if computing it throws.
                    preamp = runCatching {
                        Preamp.floorTo(repository.shownPreamp(profile), repository.protocol.preampStep)
                    }.getOrNull()
                }
                // If both ways fail, the profile is returned without change.
                if (preamp != null) {
                    profile = profile.copy(preampDb = preamp)
                }
            }
            profile
        }
        else -> {
            @Suppress("UNCHECKED_CAST")
            repository.update(repository.currentId, PreampModeUpdate(auto, repository) as (Profile) -> Profile)
            Unit
        }
    }
}
