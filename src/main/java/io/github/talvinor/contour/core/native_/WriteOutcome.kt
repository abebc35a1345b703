package io.github.talvinor.contour.core.native_

/**
 * What a write read back: [verified] when the DAC holds what was written, [identical] when
 * nothing had to be written, [reason] for what differs, and the state read back.
 */
data class WriteOutcome(val verified: Boolean, val identical: Boolean, val reason: String?, val readback: Any?)
