/*
 * Builds a text button chosen by classId that, on click, runs a TooltipDismissLambda over the
 * shared state; the two branches differ only in the number passed, the label and the test tag.
 */
package io.github.talvinor.contour.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

class ContourAppDialogs(
    private val classId: Byte,
    private val state: MutableState<Any?>,
) {

    /** classId 0 is the sync-all cancel button, and any other value a close button. */
    @Composable operator fun invoke() {
        when (classId.toInt()) {
            0 -> {
                // remember has no keys, so the click handler made on first composition is kept
                // even if a different state is passed later.
                TextButton(
                    onClick = remember { TooltipDismissLambda(state, 12) },
                    modifier = Modifier.testTag("sync_all_cancel"),
                ) { UiText.SyncAllCancel(Unit) }
            }
            else -> {
                TextButton(
                    onClick = remember { TooltipDismissLambda(state, 15) },
                    modifier = Modifier,
                ) { UiText.CloseLabel(Unit) }
            }
        }
    }
}
