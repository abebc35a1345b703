package io.github.talvinor.contour.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.model.AppModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The sync-all dialog's confirm: closes the dialog ([state]), writes every profile again, then says so. */
class SyncAllAction(
    private val model: AppModel,
    private val snackbarState: SnackbarHostState?,
    private val scope: CoroutineScope?,
    private val state: MutableState<Any?>?,
    private val context: Context?,
) : () -> Unit {
    override fun invoke() {
        state?.value = false
        scope!!.launch {
            model.syncAll()
            // Shown only after syncAll returns.
            snackbarState?.showSnackbar(context!!.getString(R.string.app_synced))
        }
    }
}
