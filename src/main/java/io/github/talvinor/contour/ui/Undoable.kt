package io.github.talvinor.contour.ui

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.SnackbarVisuals
import io.github.talvinor.contour.cn.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows [text] in [snackbar] with an undo action, then takes the action back ([onUndo]) when
 * the undo was pressed, or lets it land ([onGone]) when the snackbar went away otherwise.
 */
internal suspend fun CoroutineScope.undoable(
    text: UiText.Res,
    context: Context,
    snackbar: SnackbarHostState,
    onUndo: () -> Unit,
    onGone: () -> Unit,
) {
    // One instance, so the identity check below can tell this snackbar apart from one already on
    // screen.
    val visuals = object : SnackbarVisuals {
        override val message: String = text.resolve(context)
        override val actionLabel: String = context.getString(R.string.action_undo)
        override val withDismissAction: Boolean = false
        override val duration: SnackbarDuration = SnackbarDuration.Long
    }
    // Dismisses a snackbar still on screen so this one is not left queued behind it.
    val replaceShown = launch {
        snackbar.currentSnackbarData?.takeIf { it.visuals !== visuals }?.dismiss()
    }
    val done = snackbar.showSnackbar(visuals)
    // Once the snackbar has resolved, the dismiss job has no further use; cancelling a job that
    // already finished does nothing.
    replaceShown.cancel()
    when (done) {
        SnackbarResult.ActionPerformed -> onUndo()
        SnackbarResult.Dismissed -> onGone()
    }
}
