/*
 * Shows a title and one full-width button per option; a tap reports that option's index, then
 * dismisses.
 */
package io.github.talvinor.contour.ui.sheets

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import io.github.talvinor.contour.ui.AppButton

@Composable
fun ChoiceSheet(
  title: String,
  options: ArrayList<String>,
  selected: Int?,
  onSelect: (Int) -> Unit,
  onDismiss: () -> Unit,
) {
  SheetTitle(title)
  options.forEachIndexed { i, label ->
    val choose = remember(onSelect, i, onDismiss) {
      {
        onSelect(i)
        onDismiss()
      }
    }
    // A null selected matches no index, so no button is marked.
    AppButton(
      label = label,
      onClick = choose,
      modifier = Modifier.fillMaxWidth().testTag("choice_option_$i"),
      selected = i == selected,
    )
  }
}
