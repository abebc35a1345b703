/*
 * Captures twelve values for SettingRow and emits that composable with them when invoked, so a row
 * can be passed around as an object and rendered later. Every field is forwarded unchanged to the
 * parameter of the same name.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import io.github.talvinor.contour.core.native_.DacSetting

/**
 * All fields are vals fixed at construction, so a new selection, step or callback only takes
 * effect through a new instance.
 */
private class SettingRowContent(
    private val setting: DacSetting,
    private val selected: Int?,
    private val shown: Shown,
    private val enabled: Boolean,
    private val resettable: Boolean,
    private val step: Int,
    private val onChange: (Int) -> Unit,
    private val onLabel: (String) -> Unit,
    private val onHelp: (String) -> Unit,
    private val onReset: () -> Unit,
    private val onLongPress: () -> Unit,
    private val modifier: Modifier,
) {
    @Composable
    @Suppress("UNUSED_VALUE")
    operator fun invoke() {
        // Arguments are passed by name, so reordering the constructor parameters does not change
        // what SettingRow receives.
        SettingRow(
            setting = setting,
            selected = selected,
            shown = shown,
            enabled = enabled,
            resettable = resettable,
            step = step,
            onChange = onChange,
            onLabel = onLabel,
            onHelp = onHelp,
            onReset = onReset,
            onLongPress = onLongPress,
            modifier = modifier,
        )
    }
}
