package io.github.talvinor.contour.model

import kotlinx.serialization.Serializable

/** A profile's edits that can be undone and redone (the newest last), and the EQ last sent to the DAC. */
@Serializable
data class ProfileHistory(
    val undo: List<EqState> = emptyList(),
    val redo: List<EqState> = emptyList(),
    val sent: EqState? = null,
)
