package io.github.talvinor.contour.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.model.AppModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tells what keeping or restoring the sent EQ did: [text] with an undo when it changed, else why
 * nothing changed. True when it changed.
 */
fun sentChange(
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    context: Context,
    change: AppModel.SentChange,
    text: UiText.Res,
): Boolean = when (change) {
    AppModel.SentChange.AlreadyThere -> {
        toast(snackbar, scope, context, UiText.Res(R.string.library_already_sent))
        false
    }
    AppModel.SentChange.NoCheckpoint -> {
        toast(snackbar, scope, context, UiText.Res(R.string.library_nothing_sent))
        false
    }
    is AppModel.SentChange.Changed -> {
        scope.launch { undoable(text, context, snackbar, { change.undo() }, {}) }
        true
    }
}
