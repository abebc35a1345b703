/*
 * Captures RelSlider's arguments in an object a Composer can invoke later. The Int it receives is
 * ignored, and the captured changed flags, with bit 0 forced on, go through updateChangedFlags
 * instead.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

import io.github.talvinor.contour.ui.kit.Scale

internal class RelSliderContent(
    private val param: Param,
    private val value: Double,
    private val onChange: (Double) -> Unit,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val scale: Scale,
    private val changed: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, unused: Int) {
        RelSlider(param, value, onChange, modifier, enabled, scale, composer, updateChangedFlags(changed or 0b1))
    }
}
