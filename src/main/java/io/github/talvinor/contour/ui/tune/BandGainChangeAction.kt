package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender

/** Applies a new value of one [Param] to a band of a profile. */
class BandGainChangeAction(
    private val sender: Sender,
    private val model: AppModel,
    private val profile: Profile,
    private val index: Int,
    private val band: Band,
    private val param: Param,
) : (Double) -> Unit {
    override fun invoke(p1: Double) {
        // No edits while A/B is bypassed or busy.
        if (sender.device.abBypassed || sender.abBusy) return
        val targetProfileId = profile.id
        val targetBandId = band.id
        // The new value reaches the band through param, so one action class serves every band
        // parameter.
        val edit: (Band) -> Band = { param.withValue(it, p1) }
        // Only the profile that is still the current one gets the edit.
        if (model.currentId == targetProfileId) {
            // Both index and band id must match, so the list stays as it is if that slot now holds
            // another band.
            model.update(targetProfileId) { current ->
                current.copy(
                    bands = current.bands.mapIndexed { i, b -> if (i == index && b.id == targetBandId) edit(b) else b },
                )
            }
        }
    }
}
