/*
 * Holds fixed arguments for OptionWell and emits it when invoked as composable content, forwarding
 * every field unchanged under the matching parameter name.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.Composable

import io.github.talvinor.contour.core.native_.DacSetting

/**
 * The fields are vals, so a changed selection or callback needs a new instance.
 */
private class OptionWellContent(
    private val setting: DacSetting,
    private val selected: Int?,
    private val enabled: Boolean,
    private val onChange: (Int) -> Unit,
    private val onReset: () -> Unit,
) {
    @Composable
    @Suppress("UNUSED_VALUE")
    operator fun invoke() {
        OptionWell(
            setting = setting,
            selected = selected,
            enabled = enabled,
            onChange = onChange,
            onReset = onReset,
        )
    }
}
