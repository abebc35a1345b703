package io.github.talvinor.contour.core

import kotlinx.serialization.Serializable

/** A saved EQ profile. A null [preampDb] is "auto": [Preamp.auto] of the bands. */
@Serializable
data class Profile(
    val id: String,
    val name: String,
    val headphones: String? = null,
    val subtitle: String? = null,
    val bands: List<Band>,
    val preampDb: Double? = null,
    val createdMs: Long = 0L,
    val updatedMs: Long = 0L,
    val archived: Boolean = false,
    val icon: String? = null,
) {
    fun effectivePreampDb(): Double = preampDb ?: Preamp.auto(bands).toDouble()
}
