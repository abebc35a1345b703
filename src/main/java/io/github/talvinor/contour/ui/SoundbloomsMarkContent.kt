/*
 * Content lambda that draws SoundbloomsMark with the font size, colour, five pose values and
 * modifier captured when it was built.
 */
package io.github.talvinor.contour.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit

internal class SoundbloomsMarkContent(
	val lavender: TextUnit,
	val mint: Color,
	val tree0: Float,
	val tree1: Float,
	val tree2: Float,
	val tree3: Float,
	val tree4: Float,
	val modifier: Modifier
) : Function2<Composer, Int, Unit> {
	override fun invoke(composer: Composer, changed: Int) {
		SoundbloomsMark(lavender, mint, tree0, tree1, tree2, tree3, tree4, modifier, composer, changed)
	}
}
