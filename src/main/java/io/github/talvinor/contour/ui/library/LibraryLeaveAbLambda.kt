/*
 * Clears a shared state, then calls sender.leaveAb with a callback. That callback opens the debug
 * screen for classId 0 and the licences screen for any other classId.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.ui.LibraryActions

internal class LibraryLeaveAbLambda(val actions: LibraryActions, val state: MutableState<Any?>,
    val classId: Byte):  Function0<Unit> {
    override fun invoke() {
        when (classId.toInt()) {
            0 -> {
                // The state is cleared before leaveAb, so it is already null when the callback
                // runs.
                state.value = null
                actions.sender.leaveAb { actions.openDebug() }
            }
            else -> {
                state.value = null
                actions.sender.leaveAb { actions.openLicences() }
            }
        }
    }
}
