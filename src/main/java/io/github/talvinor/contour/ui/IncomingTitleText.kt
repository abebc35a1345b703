/*
 * Renders a title Text whose string resource is chosen by the canAutoSend flag given at
 * construction.
 */
package io.github.talvinor.contour.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.talvinor.contour.cn.R

class IncomingTitleText(
    private val canAutoSend: Boolean,
) {
    @Composable
    operator fun invoke() {
        // stringResource resolves against the current configuration.
        Text(stringResource(if (canAutoSend) R.string.incoming_title else R.string.incoming_title_cannot))
    }
}
