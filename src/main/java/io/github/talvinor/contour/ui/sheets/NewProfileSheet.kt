package io.github.talvinor.contour.ui.sheets

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.core.fit
import io.github.talvinor.contour.core.parseImportedEq
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.usb.DacClientLambda15
import io.github.talvinor.contour.usb.DeviceController

/**
 * The new-profile sheet: a flat profile, the EQ on the clipboard, an EQ file, or the DAC's EQ.
 * Its options are drawn by [AppSheetsLambda7].
 */
@Composable
fun NewProfileSheet(model: AppModel, controller: DeviceController, editor: DacEditor, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // The clipboard's EQ fitted to the DAC, with what the fit changed; null when none is readable.
    val pending = remember { mutableStateOf<Pair<ImportedEq, UiText?>?>(null) }
    val fileError = remember { mutableStateOf<UiText?>(null) }
    val reading = remember { mutableStateOf(false) }
    val unreadable = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        val eq = parseImportedEq(clipboard.getText()?.text)
        val target = controller.dacTarget
        pending.value = eq?.let { if (target != null) fit(it, target) else it to null }
    }
    LaunchedEffect(unreadable.value) {
        if (unreadable.value) {
            fileError.value = UiText.Res(R.string.import_error_no_filters)
            unreadable.value = false
        }
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        DacClientLambda15(scope, reading, model, onDismiss, context, unreadable, 4)(it)
    }
    val snapshot = controller.snapshot
    val dacImport = remember(snapshot) { snapshot?.importExact() }
    SheetFrame(onDismiss) {
        AppSheetsLambda7(model, onDismiss, launcher, dacImport, snapshot, editor, pending, fileError, reading)(currentComposer, 0)
    }
}

/** The actions of band [index] of the current profile: bypass it or delete it. */
@Composable
fun BandSheet(model: AppModel, index: Int, onDismiss: () -> Unit) {
    val context = LocalContext.current
    SheetFrame(onDismiss) {
        SheetTitle(context.getString(R.string.value_title_band, index + 1, ""))
        Option(context.getString(R.string.band_bypass), null, true, "band_bypass", BandSheetAction(model, index, onDismiss, 0)::invoke)
        Option(context.getString(R.string.tune_delete_band), null, true, "band_delete", BandSheetAction(model, index, onDismiss, 1)::invoke)
    }
}

/** [BandSheet] called in its compiled form, as its restart lambda [BandSheetContent] does. */
@Suppress("UNCHECKED_CAST")
@JvmName("bandSheetLowered")
fun BandSheet(model: AppModel, index: Int, onDismiss: () -> Unit, composer: Composer, changed: Int) {
    val content: @Composable () -> Unit = { BandSheet(model, index, onDismiss) }
    (content as (Composer, Int) -> Unit)(composer, changed)
}
