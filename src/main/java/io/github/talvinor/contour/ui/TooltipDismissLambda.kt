package io.github.talvinor.contour.ui

import androidx.compose.runtime.MutableState

/** Closes the dialog that [state] shows; [kind] tells which button holds it, and each closes the same way. */
class TooltipDismissLambda(private val state: MutableState<Any?>, @Suppress("unused") private val kind: Int) : () -> Unit {
    override fun invoke() {
        state.value = false
    }
}
