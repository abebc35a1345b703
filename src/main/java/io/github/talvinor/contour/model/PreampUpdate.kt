/*
 * A profile update that stores a requested preamp only when the repository accepts it for the
 * profile's bands, and reports the result through a shared flag.
 */
package io.github.talvinor.contour.model

import io.github.talvinor.contour.core.Preamp
import io.github.talvinor.contour.core.Profile
import kotlin.jvm.internal.Ref

class PreampUpdate(
    val accepted: Ref.BooleanRef,
    val repository: AppModel,
    val preamp: Double,
) : Function1<Profile, Profile> {
    override fun invoke(p: Profile): Profile {
        val fits = repository.preampAccepted(p.bands, preamp)
        // The caller reads this flag after the update to learn whether the preamp was accepted.
        accepted.element = fits
        // An accepted value is rounded down to the protocol's preamp step before it is stored.
        return if (fits) p.copy(preampDb = Preamp.floorTo(preamp, repository.protocol.preampStep)) else p
    }
}
