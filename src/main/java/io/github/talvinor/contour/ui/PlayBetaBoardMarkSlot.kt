/*
 * Content lambda that draws one of two marks, chosen by the mark byte: PlusMark at the given size,
 * or the default text cursor handle.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSizeIn
import androidx.compose.foundation.text.DefaultCursorHandle
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize

private class PlayBetaBoardMarkSlot(
	val mark: Byte,
	val size: DpSize,
	val modifier: Modifier
) : Function2<Composer, Int, Unit> {
	override fun invoke(composer: Composer, changed: Int) {
		// Only 0 selects PlusMark. Every other byte, including 1 or -1, falls through to the
		// cursor handle branch.
		when (mark) {
			0.toByte() -> {
				PlusMark(size = size, modifier = modifier)
			}
			else -> {
				// With a known minimum size the handle is centered at the top of a box of at least that size.
				if (size != DpSize.Unspecified) {
					Box(
						modifier = modifier.requiredSizeIn(minWidth = size.width, minHeight = size.height),
						contentAlignment = Alignment.TopCenter
					) { DefaultCursorHandle() }
				} else DefaultCursorHandle(modifier = modifier)
			}
		}
	}
}
