package io.github.talvinor.contour.model

import io.github.talvinor.contour.core.Band
import kotlinx.serialization.Serializable

/** A profile's EQ at one moment: its bands and preamp (null = auto). */
@Serializable
data class EqState(val bands: List<Band>, val preampDb: Double?)
