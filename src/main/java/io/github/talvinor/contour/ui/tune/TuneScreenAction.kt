/*
 * A click handler that, when enabled, plays haptics.tap and calls onConfirm; otherwise it only
 * calls haptics.reject.
 */
package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.ui.kit.Haptics

class TuneScreenAction(val enabled: Boolean, val haptics: Haptics, val onConfirm: () -> Unit) : () -> Unit {
    override fun invoke() {
        if (enabled) {
            haptics.tap(); onConfirm()
        } else haptics.reject()
    }
}
