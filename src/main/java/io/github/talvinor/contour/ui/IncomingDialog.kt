/*
 * Asks whether to import an incoming EQ. It fits the EQ to the model's protocol, then derives two
 * flags from that fit. canImport holds when the fit gives a preview. canSend also needs the
 * protocol to report no issues. Confirm passes canImport to onResult, so when nothing can be
 * imported that button returns false and there is no cancel button. The title and body come from
 * helper lambdas fed with the preview, the flags and the fit's second value.
 */
package io.github.talvinor.contour.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.fit
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Incoming

/**
 * Asks whether to import [incoming]: its name and band count fitted to the DAC, or why it can't be
 * imported. [onResult] gets true when the user imports it.
 */
@Composable
fun IncomingDialog(model: AppModel, incoming: Incoming, onResult: (Boolean) -> Unit) {
    // Re-fits only when incoming or the protocol changes; a null eq gives a null fitted and so no
    // preview.
    val fitted = remember(incoming, model.protocol) { incoming.eq?.let { fit(it, model.protocol) } }
    val preview = fitted?.first
    val canImport = preview != null
    // A throwaway Profile with empty strings carries the preview's bands and preamp so issues can
    // check them. Any issue clears canSend, which only the title reads here, while import stays
    // allowed.
    val canSend = preview != null &&
        model.protocol.issues(Profile("", "", bands = preview.bands, preampDb = preview.preampDb)).isEmpty()
    // Dismissing from outside the dialog reports false.
    AlertDialog(
        onDismissRequest = { onResult(false) },
        confirmButton = {
            TextButton({ onResult(canImport) }, Modifier.testTag("incoming_confirm")) {
                // The label follows canImport, matching what the button will report.
                with(ActionLabel(canImport)) { invoke() }
            }
        },
        modifier = Modifier.testTag("incoming_dialog"),
        dismissButton = if (!canImport) null else {
            { TextButton({ onResult(false) }, Modifier.testTag("incoming_cancel")) { Text(stringResource(android.R.string.cancel)) } }
        },
        title = { IncomingTitleText(canSend).invoke() },
        text = { ContourAppLambda28(preview, canImport, incoming, fitted?.second).invoke(currentComposer, 0) },
    )
}
