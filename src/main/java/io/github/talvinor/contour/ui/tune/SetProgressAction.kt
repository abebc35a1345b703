package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.ui.kit.Scale

/** Clamps and quantizes a proposed value; only a real change is reported. */
internal class SetProgressAction(
    private val enabled: Boolean,
    private val scale: Scale,
    private val value: Double,
    private val onChange: (Double) -> Unit,
) : (Float) -> Boolean {
    override fun invoke(proposed: Float): Boolean {
        // Returning false reports the action as unhandled, and NaN or infinite proposals never
        // reach the clamp.
        if (!enabled || !proposed.isFinite()) return false
        val quantized = scale.quantize(proposed.toDouble().coerceIn(scale.min, scale.max))
        // A proposal that quantizes to the current value is handled without a callback.
        if (quantized != value) onChange(quantized)
        return true
    }
}
