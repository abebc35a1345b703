package io.github.talvinor.contour.model

import io.github.talvinor.contour.core.Profile

/** The clear-EQ edit: every band to 0 dB (a pass filter keeps none) and the automatic preamp. */
class SenderProfileEdit(private val model: AppModel) : (Profile) -> Profile {
    override fun invoke(profile: Profile): Profile =
        profile.copy(bands = profile.bands.map { AppModel.passGainZero(it.copy(gainDb = 0.0)) }, preampDb = null)
}
