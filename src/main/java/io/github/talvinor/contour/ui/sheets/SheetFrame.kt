package io.github.talvinor.contour.ui.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.ui.pal

/** The frame of a sheet: a bottom sheet, opened full height when [expanded], around [content]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SheetFrame(onDismiss: () -> Unit, expanded: Boolean = false, content: @Composable () -> Unit) {
    ModalBottomSheet(onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = expanded), containerColor = pal.surface) {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }
    }
}

/** [SheetFrame] called in its compiled form, as the restart lambdas do; [defaults] is the default mask, unused here. */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
@JvmName("sheetFrameLowered")
fun SheetFrame(onDismiss: () -> Unit, expanded: Boolean, content: (Composer, Int) -> Any?, composer: Composer, changed: Int, defaults: Int) {
    val frame: @Composable () -> Unit = { SheetFrame(onDismiss, expanded) { content.invoke(androidx.compose.runtime.currentComposer, 0) } }
    (frame as (Composer, Int) -> Unit)(composer, changed)
}
