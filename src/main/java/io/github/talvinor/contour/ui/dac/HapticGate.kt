/*
 * Wraps a callback with haptics: an invalid input plays haptics.reject() and still calls onAccept,
 * a valid one plays tap and calls it only if tapEnabled, and otherwise nothing happens.
 */
package io.github.talvinor.contour.ui.dac

import io.github.talvinor.contour.ui.kit.Haptics

private class HapticGate(
    private val valid: Boolean,
    private val haptics: Haptics,
    private val onAccept: () -> Unit,
    private val tapEnabled: Boolean,
) : () -> Unit {
    override fun invoke() {
        if (!valid) {
            haptics.reject()
            onAccept()
        } else if (tapEnabled) {
            haptics.tap()
            onAccept()
        }
    }
}
