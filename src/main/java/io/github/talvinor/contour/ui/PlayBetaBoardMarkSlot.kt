/*
 * Content lambda that draws the mark chosen by the mark byte: 0 is PlusMark in the given colour.
 */
package io.github.talvinor.contour.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class PlayBetaBoardMarkSlot(
	val mark: Byte,
	val color: Color,
	val modifier: Modifier
) : Function2<Composer, Int, Unit> {
	override fun invoke(composer: Composer, changed: Int) {
		when (mark.toInt()) {
			0 -> {
				PlusMark(color, modifier, composer, changed)
			}
		}
	}
}
