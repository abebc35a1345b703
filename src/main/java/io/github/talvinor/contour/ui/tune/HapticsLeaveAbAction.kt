package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.kit.Haptics

/** Gives segment feedback, then leaves A/B mode before the editor acts on the index. */
class HapticsLeaveAbAction(
    private val haptics: Haptics,
    private val sender: Sender,
    private val editor: DacEditor,
    private val hapticsIndex: Int,
) : () -> Unit {
    override fun invoke() {
        haptics.segment()
        // The slot is selected inside the leaveAb callback, so it happens only after A/B is left.
        sender.leaveAb { editor.select(hapticsIndex) }
    }
}
