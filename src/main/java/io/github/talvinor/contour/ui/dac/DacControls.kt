package io.github.talvinor.contour.ui.dac

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.core.native_.SettingKind
import io.github.talvinor.contour.ui.AppButton
import io.github.talvinor.contour.ui.CoreText
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.kit.HapticsKt.LocalHaptics
import io.github.talvinor.contour.ui.pal
import io.github.talvinor.contour.ui.sheets.ChoiceSheet
import io.github.talvinor.contour.ui.sheets.SheetFrame
import io.github.talvinor.contour.ui.sink
import io.github.talvinor.contour.usb.DacClientLambda15
import io.github.talvinor.contour.usb.DeviceController

/** How a setting's row offers its values: a slider, a row of option buttons, or a button that opens the list. */
enum class Shown { SLIDER, OPTIONS, CHOICE }

/** The control a setting gets: levels and balance slide, up to four options sit in a row, longer lists open a sheet. */
val DacSetting.shown: Shown
    get() = when {
        kind == SettingKind.LEVEL || kind == SettingKind.BALANCE -> Shown.SLIDER
        options.size <= 4 -> Shown.OPTIONS
        else -> Shown.CHOICE
    }

/**
 * Writes [value] of [setting] to the DAC: it is shown as [pending] and [writing] is set until the
 * DAC answers, then [onMessage] gets what went wrong, if anything, under the setting's [label].
 */
fun sendDacValue(
    pending: SnapshotStateMap<String, Int>,
    controller: DeviceController,
    writing: MutableState<Boolean>,
    onMessage: Function1<Nothing, Unit>,
    context: Context,
    label: String,
    setting: DacSetting,
    value: Int,
) {
    pending[setting.id] = value
    writing.value = true
    @Suppress("UNCHECKED_CAST")
    controller.writeSetting(setting.id, value, DacClientLambda15(pending, setting, context, label, writing, onMessage, 3) as (Any?) -> Unit)
}

/** [sendDacValue] under the name the staged-value actions use. */
@Suppress("UNCHECKED_CAST")
fun send(
    pending: SnapshotStateMap<String, Int?>,
    controller: DeviceController,
    writing: MutableState<Any?>,
    onMessage: Function1<Nothing, Unit>,
    context: Context,
    label: String,
    setting: DacSetting,
    value: Int,
) = sendDacValue(pending as SnapshotStateMap<String, Int>, controller, writing as MutableState<Boolean>, onMessage, context, label, setting, value)

/**
 * A slider over [min]..[max]: its fill grows from the left, or from the middle when [centered].
 * [onChange] follows the finger and [onCommit] gets the value when it lifts; while not [enabled],
 * a touch only runs [onReset].
 */
@Composable
fun DacSlider(
    setting: DacSetting,
    current: Int?,
    max: Int,
    min: Int,
    centered: Boolean,
    enabled: Boolean,
    onChange: (Int) -> Unit,
    onCommit: (Int) -> Unit,
    onReset: () -> Unit,
) {
    val haptics = LocalHaptics.current
    val value = remember { mutableStateOf(current) }
    LaunchedEffect(current) { value.value = current }
    val applies = rememberUpdatedState(enabled) as MutableState<Boolean>
    val blocked = rememberUpdatedState(onReset) as MutableState<() -> Unit>
    val move = rememberUpdatedState<(Int) -> Unit>({ it: Int -> value.value = it; onChange(it) }) as MutableState<(Int) -> Unit>
    val commit = rememberUpdatedState(onCommit) as MutableState<(Int) -> Unit>
    val shown = value.value ?: current
    val span = (max - min).coerceAtLeast(1)
    val shape = RoundedCornerShape(14.dp)
    Box(
        Modifier.fillMaxWidth().height(40.dp).sink(shape)
            .pointerInput(setting.id, min, max) {
                with(DacSliderDragGesture(setting, value, current ?: min, applies, blocked, move, commit, max, min, haptics, centered)) { invoke() }
            }
            .pointerInput(setting.id) { with(DacSliderPointerHandler(applies, blocked, 0)) { invoke() } }
            .testTag("dac_slider_" + setting.id),
    ) {
        if (shown != null) {
            val fill = if (centered) shown.toFloat() / max.coerceAtLeast(1) else (shown - min).toFloat() / span
            Box(
                Modifier.fillMaxHeight()
                    .layout { measurable, constraints -> DacSliderLayout(centered, fill, fill)(this, measurable, constraints) }
                    .background(if (enabled) pal.accent else pal.fill, shape),
            )
        }
    }
}

/** [DacSlider] called in its compiled form, as its restart lambda [DacSliderComposable] does. */
@Suppress("UNCHECKED_CAST")
@JvmName("dacSliderLowered")
fun DacSlider(
    setting: DacSetting, current: Int?, max: Int, min: Int, centered: Boolean, enabled: Boolean, onChange: (Int) -> Unit,
    onCommit: (Int) -> Unit, onReset: () -> Unit, composer: Composer, changed: Int,
) {
    val content: @Composable () -> Unit = { DacSlider(setting, current, max, min, centered, enabled, onChange, onCommit, onReset) }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/** The button of a setting whose options are chosen from a list: it shows the [selected] one. */
@Composable
fun ChoiceButton(setting: DacSetting, selected: Int?, onClick: () -> Unit) {
    val context = LocalContext.current
    val label = selected?.let { setting.options.getOrNull(it) }?.let { CoreText.translate(context, it) } ?: "–"
    AppButton(label, onClick, Modifier.fillMaxWidth().testTag("dac_choice_" + setting.id))
}

/** [ChoiceButton] called in its compiled form, as its restart lambda [DacScreenComposableBlock] does. */
@Suppress("UNCHECKED_CAST")
@JvmName("choiceButtonLowered")
fun ChoiceButton(setting: DacSetting, selected: Int?, onClick: () -> Unit, composer: Composer, changed: Int) {
    val content: @Composable () -> Unit = { ChoiceButton(setting, selected, onClick) }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * The options of [setting] side by side, the [selected] one raised; while not [enabled], a tap runs
 * [onReset] instead of choosing.
 */
@Composable
fun OptionWell(setting: DacSetting, selected: Int?, enabled: Boolean, onChange: (Int) -> Unit, onReset: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    val fraction = animateFloatAsState((selected ?: 0).toFloat())
    val haptics = LocalHaptics.current
    val context = LocalContext.current
    val palette = pal
    BoxWithConstraints(Modifier.fillMaxWidth().height(40.dp).sink(shape)) {
        OptionListContent(setting, selected, shape, palette, fraction, enabled, haptics, onChange, onReset, context)(this)
    }
}

/** The factory reset entry of the DAC page; it can be pressed while the DAC is [connected] and not [readOnly]. */
@Composable
fun ResetRow(allowWrite: Boolean, connected: Boolean, readOnly: Boolean, onReset: () -> Unit, modifier: Modifier = Modifier) {
    AppButton(stringResource(R.string.reset_title), onReset, modifier.fillMaxWidth().testTag("dac_reset"), connected && !readOnly, primary = allowWrite)
}

/**
 * One setting of the DAC page: its label and value, the control it is [shown] with, and a reset
 * button while [resettable]. A touch on a control that is not [enabled] says the label through
 * [onLabel].
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun SettingRow(
    setting: DacSetting,
    selected: Int?,
    shown: Shown,
    enabled: Boolean,
    resettable: Boolean,
    step: Int,
    onChange: (Int) -> Unit,
    onLabel: (String) -> Unit,
    onHelp: (String) -> Unit,
    onReset: () -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val moving = remember(selected) { mutableStateOf(selected) }
    val blocked = { onLabel(setting.label) }
    Column(modifier.fillMaxWidth().testTag("dac_setting_" + setting.id), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                CoreText.translate(context, setting.label),
                Modifier.weight(1f),
                color = pal.textDim,
                style = Type.label,
            )
            Text(moving.value?.let { format(context, setting, it).resolve(context) } ?: "–", Modifier.testTag("dac_value_" + setting.id), color = pal.text, style = Type.label)
            if (resettable) {
                IconButton(onReset, Modifier.testTag("dac_undo_" + setting.id)) { Icon(Icons.Rounded.Refresh, null, tint = pal.text) }
            }
        }
        when (shown) {
            Shown.SLIDER -> {
                val min = if (setting.kind == SettingKind.BALANCE) -setting.max else setting.min
                DacSliderComposable(setting, selected, setting.max, min, setting.kind == SettingKind.BALANCE, enabled, { moving.value = it }, onChange, blocked, 0)(currentComposer as GapComposer, 0)
            }
            Shown.OPTIONS -> OptionWell(setting, selected, enabled, onChange, blocked)
            Shown.CHOICE -> {
                val choosing = remember { mutableStateOf(false) }
                DacScreenComposableBlock(setting, selected, { if (enabled) choosing.value = true else blocked() }, 0, 0)(currentComposer as GapComposer, 0)
                if (choosing.value) {
                    SheetFrame({ choosing.value = false }) {
                        val options = ArrayList(setting.options.map { CoreText.translate(context, it) })
                        ChoiceSheet(CoreText.translate(context, setting.label), options, selected, onChange) { choosing.value = false }
                    }
                }
            }
        }
    }
}
