/*
 * Shows one accent-colored label inside a Row, using the incoming-import string when useIncoming
 * is true and the OK string otherwise, styled with Type.segment.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.talvinor.contour.cn.R

class ActionLabel(
    private val useIncoming: Boolean,
) {

    @Composable operator fun RowScope.invoke() {
        Text(
            text = if (useIncoming) stringResource(R.string.incoming_import) else stringResource(R.string.action_ok),
            style = Type.segment, color = pal.accent,
        )
    }
}
