/*
 * Content lambda that ignores the composer and change flags and draws SoundbloomsMark with the two
 * colors, five tree values and modifier captured when it was built.
 */
package io.github.talvinor.contour.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

private class SoundbloomsMarkContent(
	val lavender: Color,
	val mint: Color,
	val tree0: Float,
	val tree1: Float,
	val tree2: Float,
	val tree3: Float,
	val tree4: Float,
	val modifier: Modifier
) : Function2<Composer, Int, Unit> {
	override fun invoke(composer: Composer, changed: Int) {
		SoundbloomsMark(lavender = lavender, mint = mint, tree0 = tree0, tree1 = tree1, tree2 = tree2, tree3 = tree3, tree4 = tree4, modifier = modifier)
	}
}
