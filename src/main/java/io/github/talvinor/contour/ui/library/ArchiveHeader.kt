/*
 * Draws one full-width row that opens and closes the archive section. The caller owns the expanded
 * state: a tap calls onToggle with the opposite of the current value, and the row only changes
 * once the new value is passed back in. The row shows a label, the number of archived items and a
 * chevron.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.Type

/** The collapsed-archive toggle row: a label, the size of what is filed away, and the chevron
 *  that opens and closes it. */
@Composable
fun LazyItemScope.ArchiveHeader(
    expanded: Boolean,
    archived: List<*>,
    onToggle: (Boolean) -> Unit,
    palette: Palette,
) {
    // The top padding comes before clickable, so the 12dp gap is outside the 56dp tap area. The
    // horizontal padding comes after it, so those edges still respond to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .height(56.dp)
            .clickable { onToggle(!expanded) }
            .padding(horizontal = 22.dp)
            .testTag("archive_header"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.library_archive_header),
            color = palette.textDim,
            style = Type.label,
        )
        Spacer(Modifier.width(10.dp))
        // Only the list's size is read, so its element type does not matter; an empty list shows
        // 0.
        Text(archived.size.toString(), color = palette.textMute, style = Type.label)
        // The weighted spacer takes all leftover width, which pushes the chevron to the end edge
        // even though the arrangement is Start.
        Spacer(Modifier.weight(1f))
        Icon(
            if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
            contentDescription = null,
            tint = palette.textDim,
        )
    }
}
