package io.github.talvinor.contour.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Incoming
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.HapticsKt.LocalHaptics
import io.github.talvinor.contour.ui.kit.PagerLock
import io.github.talvinor.contour.ui.sheets.Sheet
import io.github.talvinor.contour.usb.DeviceController

/** The app's root: the haptics and the pager lock that the pages share, around [ContourAppContent]. */
@Composable
fun ContourApp(
    model: AppModel,
    device: DeviceController,
    sender: Sender,
    editor: DacEditor,
    initialPage: Int,
    sheetRequest: Sheet?,
    onSheetConsumed: () -> Unit,
    incoming: Incoming?,
    onIncomingDismiss: () -> Unit,
    startSaveTxt: (String, String) -> Unit,
) {
    val view = LocalView.current
    val haptics = remember(view) { Haptics(view) }
    val lock = remember { PagerLock() }
    CompositionLocalProvider(LocalHaptics provides haptics) {
        ContourAppContent(
            device, initialPage, incoming, sheetRequest, sender, onSheetConsumed, model, haptics,
            onIncomingDismiss, startSaveTxt, editor, lock,
        )
    }
}

/** [ContourApp] called in its compiled form, as MainActivityContent does: through its restart lambda. */
@JvmName("contourAppLowered")
fun ContourApp(
    model: AppModel,
    device: DeviceController,
    sender: Sender,
    editor: DacEditor,
    initialPage: Int,
    sheetRequest: Sheet?,
    onSheetConsumed: () -> Unit,
    incoming: Incoming?,
    onIncomingDismiss: () -> Unit,
    startSaveTxt: (String, String) -> Unit,
    composer: Composer,
    changed: Int,
) = ContourAppComposable(
    model, device, sender, editor, initialPage, sheetRequest, onSheetConsumed, incoming, onIncomingDismiss, startSaveTxt, changed, 0,
)(composer, changed)
