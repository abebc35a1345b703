package io.github.talvinor.contour.ui

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import io.github.talvinor.contour.model.Notice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shows [notice] as a snackbar, the long ones for longer. */
suspend fun SnackbarHostState.showNotice(notice: Notice, context: Context) {
    showSnackbar(notice.text.resolve(context), duration = if (notice.long_) SnackbarDuration.Long else SnackbarDuration.Short)
}

/** Shows [text] in [snackbar], launched in [scope] so the caller does not wait. */
fun toast(snackbar: SnackbarHostState, scope: CoroutineScope, context: Context, text: UiText) {
    scope.launch { snackbar.showSnackbar(text.resolve(context)) }
}
