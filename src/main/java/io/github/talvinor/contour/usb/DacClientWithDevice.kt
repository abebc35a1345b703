package io.github.talvinor.contour.usb

import android.content.Context
import android.hardware.usb.UsbDevice

import androidx.compose.material3.SnackbarHostState

import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Notice
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.showNotice
import io.github.talvinor.contour.ui.undoable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens a HID transport to [device], runs [block] on it and closes it again.
 * [guard] is called before opening and once more after the transport is closed.
 */
suspend fun <T> withDeviceTransport(
    guard: () -> Unit,
    fiio: FiioConfig,
    client: DacClient,
    device: UsbDevice,
    block: (HidTransport) -> T,
): T {
    // Runs before the keep-alive stream is opened, so a guard that throws here leaves nothing to
    // close.
    guard()

    // Devices that need an audio stream get one kept alive for the whole
    // transport session; it is closed however the session ends.
    val keepAlive = if (fiio.needsAudioStream) client.audioKeepAlive(device) else null

    try {
        // use closes the transport before the second guard runs, even when block throws.
        val result = client.manager.open(device, guard).use { transport ->
            block(transport)
        }
        // If this guard throws, the result is discarded, but the finally block still closes the
        // keep-alive.
        guard()
        return result
    } finally {
        keepAlive?.close()
    }
}

/**
 * Shows a pending [notice] once: clears it from the model, dismisses the
 * snackbar currently shown and shows the notice in [scope].
 */
suspend fun withDeviceNotice(
    notice: Notice?,
    model: AppModel,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    context: Context,
) {
    val current = notice ?: return
    model.notice = null
    // Otherwise the new snackbar would wait behind the one already shown.
    snackbarHostState.currentSnackbarData?.dismiss()
    // Launched rather than awaited, so this returns before the snackbar is done.
    scope.launch { snackbarHostState.showNotice(current, context) }
}

/**
 * Shows the "library deleted" snackbar for a deleted [profile], with an
 * action that restores it and a dismissal that finalizes the deletion.
 */
suspend fun withDeviceProfile(
    profile: Profile?,
    model: AppModel,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    context: Context,
) {
    val fresh = profile ?: return
    scope.undoable(
        UiText.Res(R.string.library_deleted, listOf(fresh.name)),
        context,
        snackbarHostState,
        { model.restore(fresh) },
        { model.cancelPending(fresh) },
    )
}
