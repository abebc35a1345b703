package io.github.talvinor.contour.ui.dac

import android.content.Context
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.ui.UiText

/** [value] of [setting] as the DAC page shows it: its option's name, else its value text. */
@Suppress("UNUSED_PARAMETER")
fun format(context: Context, setting: DacSetting, value: Int): UiText =
    setting.options.getOrNull(value)?.let { UiText.Core(it) }
        ?: UiText.Plain(setting.valueText?.invoke(value) ?: value.toString())
