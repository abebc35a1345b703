package io.github.talvinor.contour.core

import kotlinx.serialization.Serializable

/** One EQ band. A disabled band is kept in the profile but has no effect. */
@Serializable
data class Band(
    @JvmField val id: String,
    @JvmField val type: FilterType,
    @JvmField val freqHz: Double,
    @JvmField val gainDb: Double,
    @JvmField val q: Double,
    @JvmField val enabled: Boolean = true,
)
