package io.github.talvinor.contour.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The app's button: [label] on a quiet fill, or on the accent when it is the [primary] action or the [selected] choice. */
@Composable
fun AppButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    selected: Boolean = false,
) {
    val colors = if (primary || selected) {
        ButtonDefaults.buttonColors(containerColor = pal.accent, contentColor = pal.onAccent)
    } else {
        ButtonDefaults.buttonColors(containerColor = pal.surface2, contentColor = pal.text)
    }
    Button(onClick, modifier, enabled, RoundedCornerShape(16.dp), colors) {
        Text(label, style = Type.button)
    }
}
