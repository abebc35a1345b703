/*
 * Handles two callbacks on a pair of shared states, selected by classId.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.MutableState

class LibrarySideOrOffsetLambda(val state: MutableState<Any?>,
    val state1: MutableState<Any?>, val classId: Byte):  Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        when (classId.toInt()) {
            0 -> {
                val side = p1 as Side
                // A side other than NONE marks the new slot as open and records that side. NONE
                // clears the open key only if the new slot holds it, so another open row stays
                // open.
                if (side != Side.NONE) {
                    state.value = "library-new-slot"
                    state1.value = side
                } else if (state.value as String? == "library-new-slot") {
                    state.value = null
                }
            }
            else -> {
                // Calls the function stored in state1 only while state holds false; state must
                // hold a Boolean, or the cast throws.
                if (!(state.value as Boolean)) (state1.value as Function0<*>).invoke()
            }
        }
    }
}
