/*
 * Holds arguments for ResetRow and emits it when invoked. The fields first, second and third map
 * by position to allowWrite, connected and readOnly.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class ResetRowContent(
    private val first: Boolean,
    private val second: Boolean,
    private val third: Boolean,
    private val onReset: () -> Unit,
    private val modifier: Modifier,
) {
    @Composable
    @Suppress("UNUSED_VALUE")
    operator fun invoke() {
        // Reordering first, second and third in the constructor changes which flag ResetRow sees.
        ResetRow(
            allowWrite = first,
            connected = second,
            readOnly = third,
            onReset = onReset,
            modifier = modifier,
        )
    }
}
