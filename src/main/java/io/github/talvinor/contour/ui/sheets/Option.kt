package io.github.talvinor.contour.ui.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.pal

/** One choice of a sheet: [title] over [detail], tagged [tag]; a disabled one is dimmed and does nothing. */
@Composable
fun Option(title: String, detail: String?, enabled: Boolean, tag: String, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .background(pal.surface2, RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.45f)
            .padding(16.dp)
            .testTag(tag),
    ) {
        Text(title, style = Type.rowName, color = pal.text)
        detail?.let { Text(it, color = pal.textDim) }
    }
}

/** [Option] called in its compiled form, with the composer and change flags, as the restart lambdas do. */
@Suppress("UNCHECKED_CAST")
@JvmName("optionLowered")
fun Option(title: String, detail: String?, enabled: Boolean, tag: String, onClick: Function0<*>, composer: Composer, changed: Int) {
    val content: @Composable () -> Unit = { Option(title, detail, enabled, tag) { onClick() } }
    (content as (Composer, Int) -> Unit)(composer, changed)
}
