/*
 * Holds every argument of one DacSlider call, so that the slider can be composed again with the
 * same setting, range, enabled and centered flags, and callbacks.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags

import io.github.talvinor.contour.core.native_.DacSetting

/** Calls [DacSlider] again with the captured arguments. */
internal class DacSliderComposable(
    private val setting: DacSetting,
    private val current: Int?,
    private val max: Int,
    private val min: Int,
    private val centered: Boolean,
    private val enabled: Boolean,
    private val onChange: (Int) -> Unit,
    private val onCommit: (Int) -> Unit,
    private val onReset: () -> Unit,
    private val changed: Int,
) : (GapComposer, Int) -> Unit {
    override fun invoke(
        composer: GapComposer,
        flags: Int,
    ) {
        // The flags argument is unused. The stored changed mask gets its lowest bit set and goes
        // through updateChangedFlags, so a replay never reuses the caller's flags.
        DacSlider(
            setting = setting,
            current = current,
            max = max,
            min = min,
            centered = centered,
            enabled = enabled,
            onChange = onChange,
            onCommit = onCommit,
            onReset = onReset,
            composer = composer,
            changed = updateChangedFlags(changed or 0x00000001),
        )
    }
}
