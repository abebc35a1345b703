package io.github.talvinor.contour.ui.tune

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.kit.Haptics

/** Selects a band with haptic feedback, then leaves A/B mode and updates the sheet state. */
class SelectBandAction(
    private val haptics: Haptics,
    private val model: AppModel,
    private val hapticsIndex: Int,
    private val sender: Sender,
    private val sheet: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        // The stamp uses uptime, which does not advance during deep sleep.
        haptics.last = SystemClock.uptimeMillis()
        haptics.feedback(0)
        // Selection and state scheduling happen at once; the sheet opens only in the leaveAb
        // callback.
        model.selectedBand = hapticsIndex
        model.scheduleState()
        sender.leaveAb { sheet.value = hapticsIndex }
    }
}
