/*
 * Builds a composable button chosen by classId, currently only the sync-all confirm button, from
 * values captured when the object is constructed; every constructor argument except classId is
 * optional and defaults to null.
 */
package io.github.talvinor.contour.ui

import android.content.Context
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import io.github.talvinor.contour.model.AppModel

import kotlinx.coroutines.CoroutineScope

internal class ContourAppButtons(
    private val classId: Byte,
    private val model: AppModel? = null,
    private val scope: CoroutineScope? = null,
    private val context: Context? = null,
    private val snackbarState: SnackbarHostState? = null,
    private val modifier: Modifier? = null,
    private val impl: (@Composable () -> Unit)? = null,
    private val provider: BasicTextContextMenuProvider? = null,
    private val function: (() -> Unit)? = null,
    private val state: MutableState<Any?>? = null,
) {

    /** classId 0 builds the sync-all confirm button; it fails with NullPointerException if model is null. */
    @Composable operator fun invoke() {
        when (classId.toInt()) {
            0 -> {
                val model = model!!
                // The button is enabled only while nothing is loading or deleting, the last load
                // did not fail and at least one profile exists; for example an empty profile list
                // disables it even when everything else is idle.
                val enabled = !model.loading && !model.loadError && !model.deleting && model.profiles.isNotEmpty()
                // remember is keyed on model, scope and context, so the SyncAllAction click
                // handler is rebuilt only when one of those three changes.
                TextButton(
                    onClick = remember(model, scope, context) { SyncAllAction(model, snackbarState, scope, state, context) },
                    enabled = enabled, modifier = Modifier.testTag("sync_all_confirm"),
                ) { UiText.SyncDeleteConfirm() }
            }
        }
    }
}
