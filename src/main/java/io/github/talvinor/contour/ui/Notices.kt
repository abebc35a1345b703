package io.github.talvinor.contour.ui

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import io.github.talvinor.contour.model.Notice

/** Shows [notice] as a snackbar, the long ones for longer. */
suspend fun SnackbarHostState.showNotice(notice: Notice, context: Context) {
    showSnackbar(notice.text.resolve(context), duration = if (notice.long_) SnackbarDuration.Long else SnackbarDuration.Short)
}
