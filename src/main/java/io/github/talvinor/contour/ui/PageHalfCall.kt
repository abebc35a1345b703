/*
 * Holds the text, icon, color and modifier for one PageHalf call so it can be invoked later as a
 * composable; modifier defaults to Modifier.
 */
package io.github.talvinor.contour.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

class PageHalfCall(
    private val text: String,
    private val icon: ImageVector,
    private val color: Color,
    private val modifier: Modifier = Modifier,
) {

    @Composable operator fun invoke() { PageHalf(text, icon, color, modifier) }
}
