/*
 * Wraps one edit's content in a modal bottom sheet on the theme's surface colour; dismissing it
 * calls model.closeSheet, while the title and onDone go to EditSheetBody along with the content.
 */
package io.github.talvinor.contour.ui.sheets

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import io.github.talvinor.contour.model.AppModel

/** Dismissible modal sheet for one edit. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EditSheet(
  model: AppModel,
  title: String,
  onDone: () -> Unit,
  content: @Composable () -> Unit,
) {
  ModalBottomSheet(
    onDismissRequest = model::closeSheet,
    containerColor = MaterialTheme.colorScheme.surface,
    modifier = clearFocusOnTap(),
  ) {
    EditSheetBody(title, onDone, content)
  }
}
