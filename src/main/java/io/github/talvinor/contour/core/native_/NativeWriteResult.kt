/*
 * Whether a write was verified, with a reason and any FiiO readback.
 */
package io.github.talvinor.contour.core.native_

data class NativeWriteResult(
        val verified: Boolean,
        val reason: String?,
        val readback: NativeState.Fiio?,
)
