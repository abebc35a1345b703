package io.github.talvinor.contour.ui.dac

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.text.TextDragObserver
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import io.github.talvinor.contour.ui.ContourAppBlock

import kotlinx.coroutines.coroutineScope

class DacSliderPointerHandler(
    private val applies: Any,
    private val blocked: Any,
    private val kind: Byte,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        when (kind.toInt()) {
            0 -> {
                // The latest callbacks are read from state when the tap happens, not when the
                // handler is built.
                val appliesState = applies as MutableState<Boolean>
                val onBlocked = blocked as MutableState<() -> Unit>
                // Taps only do something while the slider does not apply; they then run the
                // blocked callback.
                detectTapGestures(
                    onTap = { if (!appliesState.value) onBlocked.value() },
                )
            }

            else -> {
                // Any kind other than 0 needs applies and blocked to be a TextDragObserver and a
                // TextFieldSelectionManager.
                coroutineScope(
                    ContourAppBlock(this, applies as TextDragObserver, blocked as TextFieldSelectionManager, null, 1),
                )
            }
        }
    }
}
