package io.github.talvinor.contour.ui.kit

import androidx.compose.ui.geometry.Offset

/**
 * Watches one drag of the control named [label] so that the jitter of a lifting finger is not
 * taken as a change: once the finger has nearly stopped, value steps are [settling] and give no
 * haptic. [density] turns the stop distance into pixels.
 */
class LiftGuard(private val density: Float, val label: String) {
    private var lastMs = 0L
    private var last = Offset.Zero
    private var settled = false
    private var dragging = false

    /** The value when the finger went down. */
    var startValue: Number = 0
        private set

    fun start(uptimeMs: Long, position: Offset, value: Number) {
        lastMs = uptimeMs
        last = position
        startValue = value
        settled = false
        dragging = true
    }

    /** The finger moved to [position] at [uptimeMs]; slower than half a dp per 16 ms counts as stopping. */
    fun move(uptimeMs: Long, position: Offset, value: Number) {
        val elapsed = (uptimeMs - lastMs).coerceAtLeast(1)
        val distance = (position - last).getDistance()
        settled = distance / density < 0.5f * elapsed / 16f
        lastMs = uptimeMs
        last = position
    }

    /** Whether the finger is about to lift, so a step now is jitter. */
    fun settling(uptimeMs: Long): Boolean = dragging && settled && uptimeMs - lastMs < 100

    fun begin() {
        dragging = true
        settled = false
    }

    fun end() {
        dragging = false
    }
}
