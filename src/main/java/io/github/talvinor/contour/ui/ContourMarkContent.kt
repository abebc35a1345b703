/*
 * Content lambda that draws ContourMark with the captured Dp value, ignoring the composer and
 * change flags.
 */
package io.github.talvinor.contour.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp

private class ContourMarkContent(
	val value: Dp
) : Function2<Composer, Int, Unit> {
	override fun invoke(composer: Composer, changed: Int) {
		ContourMark(value)
	}
}
