package io.github.talvinor.contour.ui.kit

import androidx.compose.ui.geometry.Offset

/**
 * Watches one drag of the control named [label] so that the jitter of a lifting finger is not
 * taken as a change; [density] turns its distances into pixels.
 */
class LiftGuard(private val density: Float, val label: String) {
    private var startMs = 0L
    private var start = Offset.Zero
    private var startValue: Number = 0

    fun start(uptimeMs: Long, position: Offset, value: Number) {
        startMs = uptimeMs
        start = position
        startValue = value
    }
}
