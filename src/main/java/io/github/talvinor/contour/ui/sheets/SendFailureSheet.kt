/*
 * Shows, in a modal bottom sheet, why the last send failed: a fixed title, the reason resolved
 * from UiText, and a primary OK button. Dismissing the sheet and pressing OK both call onDismiss,
 * so the caller alone decides how the sheet closes.
 */
package io.github.talvinor.contour.ui.sheets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.ui.AppButton
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.asString
import io.github.talvinor.contour.ui.pal

/** Why the last send to the DAC failed. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SendFailureSheet(reason: UiText, onDismiss: () -> Unit) {
    // The tags on the sheet, the reason text and the button let UI tests find each part.
    ModalBottomSheet(onDismiss, Modifier.testTag("send_failure_sheet"), containerColor = pal.surface) {
        Column(Modifier.fillMaxWidth().padding(20.dp)) {
            Text(stringResource(R.string.send_failure_title), style = Type.rowName, color = pal.text)
            Text(reason.asString(), Modifier.padding(vertical = 12.dp).testTag("send_failure_reason"), color = pal.textDim)
            // OK only calls onDismiss, so it closes the sheet the same way as a swipe or an
            // outside tap.
            AppButton(stringResource(R.string.action_ok), onDismiss, Modifier.fillMaxWidth().testTag("send_failure_ok"), primary = true)
        }
    }
}
