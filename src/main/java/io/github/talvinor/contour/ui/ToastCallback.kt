/*
 * Binds toast to a fixed snackbar host, scope and context, so it can be passed wherever a plain
 * function taking UiText is expected.
 */
package io.github.talvinor.contour.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

internal class ToastCallback(
    private val snackbar: SnackbarHostState,
    private val scope: CoroutineScope,
    private val context: Context,
) : (UiText) -> Unit {
    override fun invoke(text: UiText) = toast(snackbar, scope, context, text)
}
