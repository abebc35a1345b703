package io.github.talvinor.contour.ui.tune

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChangeHistory
import androidx.compose.material.icons.rounded.East
import androidx.compose.material.icons.rounded.NorthEast
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.SouthWest
import androidx.compose.material.icons.rounded.SyncAlt
import androidx.compose.material.icons.rounded.West
import androidx.compose.material.icons.rounded.Workspaces
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.FilterType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.currentComposer
import io.github.talvinor.contour.ui.CoreText
import io.github.talvinor.contour.core.native_.Dawn
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.HapticsKt.LocalHaptics
import io.github.talvinor.contour.ui.kit.LiftGuard
import io.github.talvinor.contour.ui.kit.Scale
import io.github.talvinor.contour.ui.kit.detectHorizontalDragWithEnds
import io.github.talvinor.contour.ui.pal
import io.github.talvinor.contour.ui.sheets.AppSheetsLambda7
import io.github.talvinor.contour.ui.sheets.Sheet
import io.github.talvinor.contour.ui.sink
import io.github.talvinor.contour.usb.DacClientLambda15
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link
import kotlin.jvm.internal.Ref

internal val TYPE_ICON_W = 18.dp
internal val TYPE_ICON_GAP = 6.dp
internal val TYPE_CELL_PAD = 10.dp

internal val SHAPE = RoundedCornerShape(14.dp)

/** The name of each filter type. */
private val TYPE_LABELS = mapOf(
    FilterType.PEAK to R.string.type_peak,
    FilterType.LOW_SHELF to R.string.type_low_shelf,
    FilterType.HIGH_SHELF to R.string.type_high_shelf,
    FilterType.LOW_PASS to R.string.type_low_pass,
    FilterType.HIGH_PASS to R.string.type_high_pass,
    FilterType.BAND_PASS to R.string.type_band_pass,
    FilterType.ALL_PASS to R.string.type_all_pass,
)

/** The mark of filter [type], read out as [label]. */
@Composable
fun FilterIcon(type: FilterType, label: String, tint: Color) {
    val icon = when (type) {
        FilterType.PEAK -> Icons.Rounded.ChangeHistory
        FilterType.LOW_SHELF -> Icons.Rounded.SouthWest
        FilterType.HIGH_SHELF -> Icons.Rounded.NorthEast
        FilterType.LOW_PASS -> Icons.Rounded.West
        FilterType.HIGH_PASS -> Icons.Rounded.East
        FilterType.BAND_PASS -> Icons.Rounded.Workspaces
        FilterType.ALL_PASS -> Icons.Rounded.SyncAlt
    }
    Icon(icon, label, Modifier.size(TYPE_ICON_W), tint)
}

/** The title of [profile]; a tap opens its edit sheet. */
@Composable
fun Header(model: AppModel, profile: Profile?, sender: Sender, tuneActions: TuneActions, enabled: Boolean) {
    profile ?: return
    Column(Modifier.fillMaxWidth().clickable(enabled) { sender.leaveAb(tuneActions.edit(profile.id)) }.padding(horizontal = 16.dp)) {
        Text(profile.name, Modifier.testTag("tune_title"), color = pal.text, style = Type.screenTitle)
        profile.headphones?.let { Text(it, color = pal.textDim, style = Type.sub) }
    }
}

/** Undo and redo of [profile]'s EQ, each once an A/B is left. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun TuneControls(model: AppModel, profile: Profile, controller: DeviceController, sender: Sender, editor: DacEditor, actions: TuneActions, canRedo: Boolean) {
    val canUndo = model.history[profile.id]?.undo?.isNotEmpty() == true
    IconButton(LeaveAbAction(sender, model, 1), Modifier.testTag("tune_undo"), enabled = canUndo) {
        Icon(Icons.AutoMirrored.Rounded.Undo, stringResource(R.string.tune_undo), tint = if (canUndo) pal.text else pal.textMute)
    }
    IconButton(LeaveAbAction(sender, model, 0), Modifier.testTag("tune_redo"), enabled = canRedo) {
        Icon(Icons.AutoMirrored.Rounded.Redo, stringResource(R.string.tune_redo), tint = if (canRedo) pal.text else pal.textMute)
    }
}

/** Clears the EQ after a confirmation; while not [isActive] (already clear) or not [isEnabled], a tap only buzzes. */
@Composable
fun ClearEqButton(isActive: Boolean, isEnabled: Boolean, onConfirm: () -> Unit) {
    val haptics = LocalHaptics.current
    val asking = remember { mutableStateOf(false) }
    TextButton(TuneScreenAction(isActive && isEnabled, haptics) { asking.value = true }, Modifier.testTag("tune_clear")) {
        Text(stringResource(R.string.action_clear_eq), color = if (isActive && isEnabled) pal.text else pal.textMute, style = Type.segment)
    }
    if (asking.value) {
        AlertDialog(
            onDismissRequest = { asking.value = false },
            confirmButton = {
                TextButton({ asking.value = false; onConfirm() }, Modifier.testTag("clear_confirm")) { Text(stringResource(R.string.action_clear_eq)) }
            },
            dismissButton = { TextButton({ asking.value = false }) { Text(stringResource(android.R.string.cancel)) } },
            text = { Text(stringResource(R.string.edit_clear_note)) },
        )
    }
}

/** The band strip of [profile]: its numbers, then add and remove, laid out by [BandStripRow]; the numbers take taps while [zoom]. */
@Composable
fun BandStrip(model: AppModel, profile: Profile, actions: TuneActions, zoom: Boolean) {
    val haptics = LocalHaptics.current
    val palette = pal
    BoxWithConstraints(Modifier.fillMaxWidth().height(44.dp)) {
        BandStripRow(
            profile, profile.bands.size < model.protocol.caps.bands, SHAPE, palette, model, actions, zoom, haptics, profile.bands.isNotEmpty(),
        )(this, currentComposer, 0)
    }
}

/** [BandStrip] called in its compiled form, as its restart lambda [BandStripContent] does. */
@Suppress("UNCHECKED_CAST")
@JvmName("bandStripLowered")
fun BandStrip(model: AppModel, profile: Profile, actions: TuneActions, zoom: Boolean, composer: Composer, changed: Int) {
    val content: @Composable () -> Unit = { BandStrip(model, profile, actions, zoom) }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * The band numbers of [profile], each [level] dp wide in [barH] dp, scrolling when [animated]: a
 * tap selects a band while [eqValid], a long press opens its actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BandNumbers(model: AppModel, profile: Profile?, tuneActions: TuneActions, eqValid: Boolean, level: Float, animated: Boolean, barH: Float, modifier: Modifier) {
    profile ?: return
    val haptics = LocalHaptics.current
    val scroll = if (animated) Modifier.horizontalScroll(rememberScrollState()) else Modifier
    Row(modifier.width(barH.dp).fillMaxHeight().then(scroll).padding(4.dp), horizontalArrangement = Arrangement.spacedBy(0.dp)) {
        profile.bands.forEachIndexed { i, band ->
            val selected = i == model.selectedBand
            Box(
                Modifier.width(level.dp).fillMaxHeight().background(if (selected) pal.accent else Color.Transparent, SHAPE)
                    .combinedClickable(enabled = eqValid, onLongClick = { tuneActions.openBand(i) }) { haptics.tap(); model.setSelectedBand(i); model.scheduleState() }
                    .testTag("band_$i"),
                contentAlignment = Alignment.Center,
            ) {
                Text("${i + 1}", color = if (selected) pal.onAccent else if (band.enabled) pal.text else pal.textMute, style = Type.node)
            }
        }
    }
}

/** [BandNumbers] called in its compiled form, as [BandStripRow] does. */
@Suppress("UNCHECKED_CAST", "FunctionName")
fun BandNumbers_Mz1LK_Y(
    model: AppModel, profile: Profile?, tuneActions: TuneActions, eqValid: Boolean, level: Float, animated: Boolean, barH: Float,
    modifier: Modifier, composer: Composer, changed: Int,
) {
    val content: @Composable () -> Unit = { BandNumbers(model, profile, tuneActions, eqValid, level, animated, barH, modifier) }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/** One 44 dp action cell of the band strip, [icon] read out as [label], in its compiled form. */
@Suppress("UNCHECKED_CAST")
fun PmCell(changed: Int, composer: Composer, icon: ImageVector, label: String, tag: String, onClick: () -> Unit, enabled: Boolean) {
    val content: @Composable () -> Unit = {
        IconButton(onClick, Modifier.width(44.dp).fillMaxHeight().testTag(tag), enabled = enabled) {
            Icon(icon, label, tint = if (enabled) pal.text else pal.textMute)
        }
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/** The pass filter types, which [PassTypeRow] offers apart from the others. */
private val PASS_TYPES = setOf(FilterType.LOW_PASS, FilterType.HIGH_PASS, FilterType.BAND_PASS, FilterType.ALL_PASS)

/** The peak and shelf types the DAC takes, [type]'s raised; a tap picks one while [enabled]. */
@Composable
fun TypeRow(model: AppModel, type: FilterType, enabled: Boolean) {
    val segments = FilterType.entries.filter { it in model.protocol.caps.types && it !in PASS_TYPES }.map { it to TYPE_LABELS.getValue(it) }
    val selected = segments.indexOfFirst { it.first == type }
    val position = animateFloatAsState(selected.coerceAtLeast(0).toFloat(), label = "typePosition")
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val haptics = LocalHaptics.current
    val palette = pal
    BoxWithConstraints(Modifier.fillMaxWidth().height(44.dp).sink(SHAPE)) {
        TypeSegmentsContent(segments, selected, density, measurer, position, model, type, palette, SHAPE, enabled, haptics)
    }
}

/** [TypeRow] called in its compiled form, as its restart lambda [TypeRowContent] does. */
@Suppress("UNCHECKED_CAST")
@JvmName("typeRowLowered")
fun TypeRow(model: AppModel, type: FilterType, enabled: Boolean, composer: Composer, changed: Int) {
    val content: @Composable () -> Unit = { TypeRow(model, type, enabled) }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/** The pass types the DAC takes, as segments of [PassTypeSegments], [type]'s raised; none when it takes none. */
@Suppress("UNCHECKED_CAST")
@Composable
fun PassTypeRow(model: AppModel, type: FilterType, enabled: Boolean) {
    val entries = ArrayList(FilterType.entries.filter { it in model.protocol.caps.types && it in PASS_TYPES }.map { it to TYPE_LABELS.getValue(it) })
    if (entries.isEmpty()) return
    val position = animateFloatAsState(entries.indexOfFirst { it.first == type }.coerceAtLeast(0).toFloat(), label = "passPosition")
    val haptics = LocalHaptics.current
    val content = PassTypeSegments(entries, SHAPE, pal, position, type, enabled, haptics, model)
    BoxWithConstraints(Modifier.fillMaxWidth().height(44.dp).sink(SHAPE)) { content(this, currentComposer, 0) }
}

/** [PassTypeRow] called in its compiled form, as its restart lambda [TypeRowContent] does. */
@Suppress("UNCHECKED_CAST")
@JvmName("passTypeRowLowered")
fun PassTypeRow(model: AppModel, type: FilterType, enabled: Boolean, composer: Composer, changed: Int) {
    val content: @Composable () -> Unit = { PassTypeRow(model, type, enabled) }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/** [value] of [param] as the Tune page writes it. */
internal fun shown(param: Param, value: Double): String = when (param) {
    Param.FREQ -> "%.0f Hz".format(value)
    Param.Q -> "%.2f".format(value)
    else -> "%.1f dB".format(value)
}

/**
 * One value of the selected band: its name and value, which a tap opens to type in ([onDone]),
 * over its [RelSlider]; the value stands out while it is [selected] in the value sheet.
 */
@Composable
fun ParamRow(param: Param, value: Double, enabled: Boolean, scale: Scale, onDone: () -> Unit, selected: Boolean, onValue: (Double) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row {
            Text(stringResource(param.labelRes), Modifier.weight(1f), color = pal.textDim, style = Type.label)
            Text(shown(param, value), Modifier.clickable(onClick = onDone).testTag("value_" + param.name.lowercase()), color = if (selected) pal.accent else pal.text, style = Type.label)
        }
        RelSliderContent(param, value, onValue, Modifier.testTag("slider_" + param.name.lowercase()), enabled, scale, 0)(currentComposer, 0)
    }
}

/** [ParamRow] called in its compiled form, as its restart lambda [ParamRowContent] does. */
@Suppress("UNCHECKED_CAST")
@JvmName("paramRowLowered")
fun ParamRow(param: Param, value: Double, enabled: Boolean, scale: Scale, onDone: () -> Unit, selected: Boolean, onValue: (Double) -> Unit, composer: Composer, changed: Int) {
    val content: @Composable () -> Unit = { ParamRow(param, value, enabled, scale, onDone, selected, onValue) }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/** A track whose fill shows [value] in [scale]; a drag moves the value relative to where it was, faster the faster the finger. */
@Suppress("UNCHECKED_CAST")
@Composable
fun RelSlider(param: Param, value: Double, onChange: (Double) -> Unit, modifier: Modifier, enabled: Boolean, scale: Scale) {
    val haptics = LocalHaptics.current
    val valueState = rememberUpdatedState<Number>(value) as MutableState<Number>
    val changeState = rememberUpdatedState(onChange) as MutableState<(Double) -> Unit>
    val scaleState = rememberUpdatedState(scale)
    val fraction = if (param == Param.FREQ) {
        (kotlin.math.ln(value / scale.min) / kotlin.math.ln(scale.max / scale.min)).toFloat()
    } else {
        ((value - scale.min) / (scale.max - scale.min)).toFloat()
    }
    Box(
        modifier.fillMaxWidth().height(36.dp).sink(SHAPE).pointerInput(param, enabled) {
            if (!enabled) return@pointerInput
            val drag = Ref.ObjectRef<BandDrag>().apply { element = BandDrag(param, valueState.value.toDouble()) }
            val pastEnd = Ref.BooleanRef()
            val last = Ref.DoubleRef()
            val guard = LiftGuard(density, param.name)
            val start = DacClientLambda15(drag, param, valueState, pastEnd, last, guard, 5)
            val step = AppSheetsLambda7(drag, this, pastEnd, haptics, valueState, changeState, guard, last, param)
            // The drag keeps to the range the slider shows, the DAC's.
            val begin: (PointerInputChange) -> Unit = { start(it); drag.element = BandDrag(param, scaleState.value, drag.element.raw) }
            detectHorizontalDragWithEnds(onDown = begin, onUp = { guard.end() }, onHorizontalDrag = { change, dx -> step(change, dx) })
        },
    ) {
        Box(Modifier.fillMaxHeight().fillMaxWidth(fraction.coerceIn(0.05f, 1f)).background(if (enabled) pal.accent else pal.fill, SHAPE))
    }
}

/** [RelSlider] called in its compiled form, as its restart lambda [RelSliderContent] does. */
@Suppress("UNCHECKED_CAST")
@JvmName("relSliderLowered")
fun RelSlider(param: Param, value: Double, onChange: (Double) -> Unit, modifier: Modifier, enabled: Boolean, scale: Scale, composer: Composer, changed: Int) {
    val content: @Composable () -> Unit = { RelSlider(param, value, onChange, modifier, enabled, scale) }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * The preamp bar of [profile] at [preamp] (as shown when null): a drag moves it and its labels
 * step it, once an A/B is left; while the EQ is not [eqValid] it says so instead. [animated] fills
 * it from the centre as it appears.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun PreampBar(model: AppModel, profile: Profile?, preamp: Double?, eqValid: Boolean, animated: Boolean, sender: Sender, modifier: Modifier) {
    profile ?: return
    val haptics = LocalHaptics.current
    val prof = rememberUpdatedState(profile) as MutableState<Profile>
    val shown = preamp ?: model.shownPreamp(profile)
    val protocol = model.protocol
    val fraction = ((shown - protocol.preampMin) / (protocol.preampMax - protocol.preampMin)).toFloat().coerceIn(0f, 1f)
    val onChange = { by: Int -> haptics.tap(); sender.leaveAb { model.setPreamp(shown + by * protocol.preampStep) } }
    val appear = remember { Animatable(if (animated) 0f else 1f) }
    LaunchedEffect(Unit) { appear.animateTo(1f) }
    BoxWithConstraints(
        modifier.fillMaxWidth().height(36.dp).sink(SHAPE).pointerInput(Unit) { with(PreampDragHandler(prof, model, haptics)) { invoke() } }.testTag("preamp_bar"),
    ) {
        with(PreampBarContent(eqValid, animated, fraction, pal, onChange, SHAPE, appear.asState() as State<Number>)) { invoke() }
    }
}

/** The bar's labels: − at the start in [text], + at the end in [mute]; each steps the preamp when given its callback. */
@Composable
fun PreampLabels(text: Color, mute: Color, onStart: (() -> Unit)?, onEnd: (() -> Unit)?) {
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
        Text("−", label(onStart, "preamp_down"), color = text, style = Type.chip)
        Box(Modifier.weight(1f))
        Text("+", label(onEnd, "preamp_up"), color = mute, style = Type.chip)
    }
}

private fun label(onClick: (() -> Unit)?, tag: String): Modifier =
    (if (onClick == null) Modifier else Modifier.clickable(onClick = onClick).testTag(tag)).padding(horizontal = 16.dp)

/** What the send button of [profile] offers now. */
private fun holdKind(controller: DeviceController, sender: Sender, profile: Profile, blocked: Boolean): HoldKind = when {
    sender.sendingId == profile.id -> HoldKind.SAVING
    controller.link == Link.NO_DAC -> HoldKind.NO_DAC
    controller.link != Link.CONNECTED -> HoldKind.TAP_TO_CONNECT
    controller.snapshot == null -> HoldKind.TAP_TO_READ
    blocked -> HoldKind.BLOCKED
    sender.failedId == profile.id -> HoldKind.FAILED
    controller.snapshot?.matches(profile) == true -> HoldKind.ON_DAC
    else -> HoldKind.SEND
}

/** The label of each [HoldKind]. */
private val HOLD_LABELS = mapOf(
    HoldKind.TAP_TO_CONNECT to R.string.hold_tap_to_connect,
    HoldKind.SAVING to R.string.hold_saving,
    HoldKind.NO_DAC to R.string.hold_no_dac,
    HoldKind.READ_ONLY to R.string.hold_send,
    HoldKind.CHOOSE_SLOT to R.string.hold_send,
    HoldKind.TAP_TO_READ to R.string.hold_tap_to_connect,
    HoldKind.BLOCKED to R.string.hold_blocked,
    HoldKind.FAILED to R.string.hold_failed,
    HoldKind.ON_DAC to R.string.hold_on_dac,
    HoldKind.SEND to R.string.hold_send,
)

/**
 * The send button of [profile]: a tap connects to the DAC, a hold sends the profile, and after a
 * failed send a tap opens why.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
@Composable
fun TuneFoot(model: AppModel, profile: Profile, controller: DeviceController, sender: Sender, editor: DacEditor, actions: TuneActions) {
    val haptics = LocalHaptics.current
    val scope = rememberCoroutineScope()
    val blocked = model.protocol.issues(profile).isNotEmpty()
    val kind = holdKind(controller, sender, profile, blocked)
    val eqBlocked = rememberUpdatedState(blocked) as MutableState<Boolean>
    val kindNow = rememberUpdatedState(kind) as MutableState<HoldKind>
    val prof = rememberUpdatedState(profile) as MutableState<Profile>
    val details = rememberUpdatedState({
        actions.sheetDelegate.value = Sheet.SendFailure(sender.failure ?: UiText.Res(R.string.hold_failed))
    }) as MutableState<() -> Unit>
    val fill = remember { Animatable(0f) }
    val saving = kind == HoldKind.SAVING
    LaunchedEffect(saving, sender.sendProgress) { syncSendProgress(saving, saving, sender, fill) }
    LaunchedEffect(saving) { if (!saving) resetFill(false, fill) }
    Box(
        Modifier.fillMaxWidth().height(56.dp).background(pal.surface2, SHAPE)
            .pointerInput(Unit) { with(HoldGestureHandler(controller, eqBlocked, haptics, kindNow, scope, sender, prof, fill, details)) { invoke() } }
            .testTag("tune_send"),
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.align(Alignment.CenterStart).fillMaxHeight().fillMaxWidth(fill.value).background(pal.accent, SHAPE))
        Text(stringResource(HOLD_LABELS.getValue(kind)), Modifier.testTag("tune_send_label"), color = pal.text, style = Type.button)
    }
}

/** What the Tune page notes of a DAC of its own family: a Dawn on one of its own presets takes no send. */
@Composable
fun FamilyNotes(controller: DeviceController) {
    val note = (controller.snapshot?.familyState as? Dawn)?.note ?: return
    Text(CoreText.translate(LocalContext.current, note), Modifier.padding(horizontal = 16.dp).testTag("family_notes"), color = pal.textDim, style = Type.small)
}

/** [FamilyNotes] called in its compiled form, as its restart lambda [FamilyNotesContent] does. */
@Suppress("UNCHECKED_CAST")
@JvmName("familyNotesLowered")
fun FamilyNotes(controller: DeviceController, composer: Composer, changed: Int) {
    val content: @Composable () -> Unit = { FamilyNotes(controller) }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/** Sends [profile] once an A/B has been left; the hold that asked for it has marked it as sending. */
internal class ReleaseAction(private val sender: Sender, private val profile: Profile) : (Boolean) -> Unit {
    override fun invoke(left: Boolean) = sender.release(profile)
}

/** Why a send was refused, with the DAC's own [code] for it. */
internal fun refused(id: Int, code: String): UiText = UiText.Res(id, listOf(code))

/** Waits for the finger to lift: true, or false when the gesture was taken. */
internal suspend fun AwaitPointerEventScope.waitUp(): Boolean = waitForUpOrCancellation() != null

/** Waits until the finger of [down] lifts (true) or moves off (false). */
internal suspend fun AwaitPointerEventScope.awaitMoveOrUp(down: PointerInputChange): Boolean {
    while (true) {
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: return false
        if (change.changedToUpIgnoreConsumed()) return true
        if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) return false
    }
}

/** Fills the send button over the 720 ms a hold takes. */
internal suspend fun sendFillAnimation(fill: Animatable<Float, AnimationVector1D>, haptics: Haptics) {
    haptics.tick()
    fill.snapTo(0f)
    fill.animateTo(1f, tween(720, easing = LinearEasing))
}

/** Drains the fill of a hold let go too early. */
internal suspend fun completeFill(fill: Animatable<Float, AnimationVector1D>) = fill.animateTo(0f, tween(200))

/** Empties the fill at once. */
internal suspend fun abortFill(fill: Animatable<Float, AnimationVector1D>) = fill.snapTo(0f)
