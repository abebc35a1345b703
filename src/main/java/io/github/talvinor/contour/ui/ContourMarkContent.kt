/*
 * Content lambda that draws ContourMark with the captured Dp value, ignoring the composer and
 * change flags.
 */
package io.github.talvinor.contour.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp

private class ContourMarkContent(
	val value: Dp
) : Function2<Composer, Int, Unit> {
	override fun invoke(composer: Composer, changed: Int) {
		val content: @Composable () -> Unit = { ContourMark(value) }
		@Suppress("UNCHECKED_CAST")
		(content as (Composer, Int) -> Unit)(composer, changed)
	}
}
