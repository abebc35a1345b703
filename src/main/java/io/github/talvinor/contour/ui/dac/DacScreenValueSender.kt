/*
 * Handles a new value for one DAC setting. When not locked, it either drops the setting's pending
 * entry or hands the value and its context to sendDacValue.
 */
package io.github.talvinor.contour.ui.dac

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.usb.DeviceController

class DacScreenValueSender(
    private val locked: Boolean,
    private val controller: DeviceController,
    private val setting: DacSetting,
    private val pending: SnapshotStateMap<String, Int>,
    private val state: MutableState<Boolean>,
    private val onSent: (Int) -> Unit,
    private val context: Context,
    private val text: String,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        val id = setting.id
        // When locked, every value is ignored, and neither pending nor the controller is touched.
        if (!locked) {
            val baseline = controller.settingValues[id]?.value
            // The device already reports this value, so only the pending entry is dropped.
            if (baseline != null && value == baseline) {
                pending.remove(id)
            } else {
                // A setting with no reported value yet (null baseline) always goes to
                // sendDacValue.
                sendDacValue(pending,controller,state,onSent,context,text,setting,value)
            }
        }
    }
}
