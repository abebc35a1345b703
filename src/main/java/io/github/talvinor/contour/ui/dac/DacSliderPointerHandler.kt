/*
 * Pointer-input block chosen by kind. Kind 0 waits for taps and, on each tap while the slider does
 * not apply, runs the blocked callback held in its state.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope



class DacSliderPointerHandler(
    private val applies: Any,
    private val blocked: Any,
    private val kind: Byte,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        when (kind.toInt()) {
            0 -> {
                val appliesState = applies as MutableState<Boolean>
                val onBlocked = blocked as MutableState<() -> Unit>
                // Both states are read at tap time, so later changes take effect without
                // restarting the handler.
                detectTapGestures(
                    onTap = { if (!appliesState.value) onBlocked.value() },
                )
            }

            // The other kind was a text-field drag of the Compose library.
            else -> throw IllegalArgumentException("No body for kind $kind")
        }
    }
}
