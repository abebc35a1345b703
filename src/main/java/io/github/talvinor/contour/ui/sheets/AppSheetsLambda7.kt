/*
 * Builds one of two callbacks, chosen by the constructor used and recorded in classId, that share
 * the nine fields f0 to f8. In variant 0, invoke is a composable body that renders the sheet's
 * four options: flat, paste, open file and from DAC. It reads pending-import, error and reading
 * states to build each option's detail text and whether it is enabled. In variant 1, invoke
 * handles one pointer drag event: it smooths the drag speed into a gain, moves the band's raw
 * value, clamps and quantizes it, then pushes the result and fires haptics.
 */
@file:OptIn(InternalComposeApi::class)

package io.github.talvinor.contour.ui.sheets


import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.GapComposerLambda0
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.LocalContext

import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.compat.pluralStringResource
import io.github.talvinor.contour.compat.stringResource
import io.github.talvinor.contour.core.DacImport
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.AppModelLambda2
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.ui.CoreText
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.asString
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.LiftGuard
import io.github.talvinor.contour.ui.tune.BandDrag
import io.github.talvinor.contour.ui.tune.Param
import io.github.talvinor.contour.usb.DacSnapshot

import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.DoubleRef
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Variant 0 draws the content of the "new preset" sheet; variant 1 handles a drag
 * step on an EQ band parameter.
 */
class AppSheetsLambda7 : Function2<Any?, Any?, Any?> {
    /**
     * The meaning and runtime type of each field depend on classId, and invoke casts each field
     * back to the type its constructor stored; f6 and f7 are typed as MutableState because both
     * variants store states there.
     */
    @JvmField val f0: Any?
    @JvmField val f1: Any?
    @JvmField val f2: Any?
    @JvmField val f3: Any?
    @JvmField val f4: Any?
    @JvmField val f5: Any?
    @JvmField val f6: MutableState<*>
    @JvmField val f7: MutableState<*>
    @JvmField val f8: Any?
    @JvmField val classId: Byte

    /**
     * Variant 0 setup: state holds the pending paste as a Pair or null, state1 holds the open-file
     * error as UiText or null, and state2 holds the Boolean reading flag.
     */
    constructor(model: AppModel, function: Function0<*>, launcher: ManagedActivityResultLauncher<*, *>, di: DacImport?, snapshot: DacSnapshot?, editor: DacEditor, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>) {
        this.classId = 0
        this.f0 = model
        this.f1 = function
        this.f2 = launcher
        this.f3 = di
        this.f4 = snapshot
        this.f5 = editor
        this.f6 = state
        this.f7 = state1
        this.f8 = state2
    }

    /**
     * Variant 1 setup: the fields are filled out of parameter order, so guard lands in f4, ref1 in
     * f5, state (the current value) in f6 and state1 (the setter function) in f7.
     */
    constructor(regex: ObjectRef<BandDrag>, impl: PointerInputScope, ref: BooleanRef, haptics: Haptics, state: MutableState<*>, state1: MutableState<*>, guard: LiftGuard, ref1: DoubleRef, param: Param) {
        this.classId = 1
        this.f0 = regex
        this.f1 = impl
        this.f2 = ref
        this.f3 = haptics
        this.f6 = state
        this.f7 = state1
        this.f4 = guard
        this.f5 = ref1
        this.f8 = param
    }

    /**
     * For variant 0, o is the composer and o1 the changed bitmask; for variant 1, o is the pointer
     * change and o1 the drag amount in pixels.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        when (this.classId.toInt()) {
            0 -> {
                val model = f0 as AppModel
                val function = f1 as Function0<*>
                val launcher = f2 as ManagedActivityResultLauncher<*, *>
                val di = f3 as DacImport?
                val editor = f5 as DacEditor
                val picking = f6
                val actionError = f7
                val reading = f8 as MutableState<*>
                val composer = o as GapComposer
                val changed = o1 as Int
                // The body runs unless the low bits report unchanged inputs and the composer
                // allows skipping; otherwise skipToGroupEnd keeps the slot table aligned.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    SheetTitle(stringResource(R.string.new_title, composer), composer, 0)
                    val flatTitle = stringResource(R.string.new_flat, composer)
                    val flatDetail = stringResource(R.string.new_flat_detail, composer)
                    // The click lambda is rebuilt only when model or function changes, so the same
                    // instance is reused between recompositions. The rememberedValue calls must
                    // keep their order because slots are read positionally.
                    val flatChanged = composer.changedInstance(model) or composer.changed(function)
                    var onFlat = composer.rememberedValue()
                    val empty = Composer.Empty
                    if (flatChanged || onFlat === empty) {
                        onFlat = AppModelLambda2(model, function, 11.toByte())
                        composer.updateRememberedValue(onFlat)
                    }
                    Option(flatTitle, flatDetail, true, "new_empty", onFlat as Function0<*>, composer, 3456)
                    // A non-null pending value pairs an ImportedEq with an optional UiText report
                    // that, when present, is added to the paste detail.
                    val pending = picking.value as Pair<*, *>?
                    val pasteTitle = stringResource(R.string.new_paste, composer)
                    val pasteDetail: String
                    if (pending == null) {
                        // Each branch opens a replace group with its own key, so switching
                        // branches does not mismatch the slots recorded inside the group.
                        composer.startReplaceGroup(-1559864266)
                        pasteDetail = stringResource(R.string.new_paste_empty, composer)
                        composer.endReplaceGroup()
                    } else {
                        val second = pending.second
                        val first = pending.first
                        if (second == null) {
                            composer.startReplaceGroup(-1559861657)
                            val eq = first as ImportedEq
                            val size = eq.bands.size
                            // The band count picks the plural form and also fills the format
                            // argument, for example 5 bands yields the text for five filters.
                            pasteDetail = pluralStringResource(R.plurals.new_paste_filters, size, arrayOf<Any>(eq.bands.size), composer)
                            composer.endReplaceGroup()
                        } else {
                            composer.startReplaceGroup(-1559858203)
                            val eq = first as ImportedEq
                            val size = eq.bands.size
                            pasteDetail = pluralStringResource(R.plurals.new_paste_filters_report, size, arrayOf<Any>(eq.bands.size, (second as UiText).asString(composer)), composer)
                            composer.endReplaceGroup()
                        }
                    }
                    // The paste option is enabled only when something is pending to paste.
                    val canPaste = pending != null
                    val pasteChanged = composer.changedInstance(pending) or composer.changedInstance(model) or composer.changed(function)
                    var onPaste = composer.rememberedValue()
                    if (pasteChanged || onPaste === empty) {
                        onPaste = GapComposerLambda0(pending, model, function, 19.toByte())
                        composer.updateRememberedValue(onPaste)
                    }
                    Option(pasteTitle, pasteDetail, canPaste, "new_paste", onPaste as Function0<*>, composer, 3072)
                    val fileTitle = stringResource(R.string.new_open_file, composer)
                    val error = actionError.value as UiText?
                    var fileDetail: String?
                    if (error == null) {
                        composer.startReplaceGroup(-1110572599)
                        composer.endReplaceGroup()
                        fileDetail = null
                    } else {
                        composer.startReplaceGroup(-1559845576)
                        fileDetail = error.asString(composer)
                        composer.endReplaceGroup()
                    }
                    if (fileDetail == null) {
                        val detailId: Int
                        if (reading.value as Boolean) {
                            composer.startReplaceGroup(-1559844676)
                            detailId = R.string.new_open_file_reading
                        } else {
                            composer.startReplaceGroup(-1559843013)
                            detailId = R.string.new_open_file_detail
                        }
                        fileDetail = stringResource(detailId, composer)
                        composer.endReplaceGroup()
                    }
                    // Opening a file is disabled while a read is in progress.
                    val canOpen = !(reading.value as Boolean)
                    val launcherChanged = composer.changedInstance(launcher)
                    var onOpen = composer.rememberedValue()
                    if (launcherChanged || onOpen === empty) {
                        // This lambda is rebuilt only when the launcher instance changes.
                        onOpen = AppModelLambda2(launcher, actionError, 12.toByte())
                        composer.updateRememberedValue(onOpen)
                    }
                    Option(fileTitle, fileDetail, canOpen, "new_file", onOpen as Function0<*>, composer, 3072)
                    val dacTitle = stringResource(R.string.new_from_dac, composer)
                    // Only a Ready import enables the DAC option; Rejected or null still show
                    // explanatory text but stay disabled.
                    val ready = di is DacImport.Ready
                    var dacDetail: String?
                    if (ready) {
                        composer.startReplaceGroup(-1110126260)
                        val warning = di.warning
                        if (warning == null) {
                            composer.startReplaceGroup(-1110110110)
                            composer.endReplaceGroup()
                            dacDetail = null
                        } else {
                            composer.startReplaceGroup(-1110110109)
                            val context = composer.consume(LocalContext)
                            dacDetail = stringResource(R.string.new_from_dac_warning, arrayOf<Any>(CoreText.translate(context, warning)), composer)
                            composer.endReplaceGroup()
                        }
                        // Both branches open a group closed at 191, and the outer Ready group is
                        // closed at 192.
                        if (dacDetail == null) {
                            composer.startReplaceGroup(-1559827334)
                            dacDetail = stringResource(R.string.new_from_dac_detail, composer)
                        } else {
                            composer.startReplaceGroup(-1559831178)
                        }
                        composer.endReplaceGroup()
                        composer.endReplaceGroup()
                    } else if (di is DacImport.Rejected) {
                        composer.startReplaceGroup(-1559823528)
                        dacDetail = DacSnapshot.refusalText(di).asString(composer)
                        composer.endReplaceGroup()
                    } else {
                        // A non-null import that is neither Ready nor Rejected throws; null means
                        // no device is available, which gets the connect prompt.
                        if (di != null) {
                            composer.startReplaceGroup(-1559832775)
                            composer.endReplaceGroup()
                            throw NoWhenBranchMatchedException()
                        }
                        composer.startReplaceGroup(-1559822373)
                        dacDetail = stringResource(R.string.new_from_dac_connect, composer)
                        composer.endReplaceGroup()
                    }
                    val dacChanged = composer.changedInstance(di) or composer.changedInstance(editor) or composer.changed(function)
                    var onDac = composer.rememberedValue()
                    if (dacChanged || onDac === empty) {
                        onDac = GapComposerLambda0(di, editor, function, 20.toByte())
                        composer.updateRememberedValue(onDac)
                    }
                    Option(dacTitle, dacDetail, ready, "new_dac", onDac as Function0<*>, composer, 3072)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val regex = f0 as ObjectRef<BandDrag>
                val impl = f1 as PointerInputScope
                val booleanRef = f2 as BooleanRef
                val haptics = f3 as Haptics
                val state = f7
                val stateSnapshotValue = f6
                val liftGuard = f4 as LiftGuard
                val doubleRef = f5 as DoubleRef
                val param = f8 as Param
                val pointerInputChange = o as PointerInputChange
                val dragAmount = o1 as Float
                // Consuming the change keeps other pointer handlers from also acting on this
                // movement.
                pointerInputChange.consume()
                val drag = regex.element
                // Pixels are converted to dp, so drag sensitivity does not depend on screen
                // density.
                val delta = dragAmount / impl.density
                val uptimeMillis = pointerInputChange.uptimeMillis
                var dt = uptimeMillis - pointerInputChange.previousUptimeMillis
                val dragParam = drag.param
                val scale = drag.scale
                val decayedSpeed = drag.speed * 0.6f
                val absDelta = Math.abs(delta)
                // Equal timestamps would divide by zero, so the interval is floored at 1 ms. For
                // example, previous speed 0.5 with a 2 dp move over 10 ms gives 0.08 + 0.3 = 0.38.
                if (dt < 1L) {
                    dt = 1L
                }
                // Smoothed drag speed in dp per millisecond
                drag.speed = absDelta / dt * 0.4f + decayedSpeed

                // Slowest gain; for frequency it is capped by the scale's fine step
                val fineMax = scale.fineMax?.takeIf { dragParam == Param.FREQ }
                // For the mapping 2^(x/60) used by ordinal 0, gain fineMax·60/(ln2·raw) moves raw
                // by about fineMax per dp. For example, fineMax 1 at raw 1000 gives about 0.087,
                // which is below the 0.1 cap.
                val minGain = if (fineMax != null) {
                    Math.min(0.1, fineMax.toDouble() * 60.0 / (Math.log(2.0) * drag.raw))
                } else {
                    0.1
                }

                // Smoothstep from the slowest gain up to 1.25 for slow drags, then up to 1.5 for fast ones
                val speed = drag.speed
                val gain: Double
                // Speeds at or below 0.25 give t = 0 and the minimum gain, and 0.6 gives 1.25. For
                // speed 0.425 with a minimum of 0.1: t = 0.5^1.15 ≈ 0.45, so gain ≈ 2.1·1.15·0.203
                // + 0.1 ≈ 0.59.
                if (speed <= 0.6f) {
                    val t = Math.pow(((speed - 0.25f) / 0.35000002f).coerceIn(0.0f, 1.0f).toDouble(), 1.149999976158142).toFloat().coerceIn(0.0f, 1.0f).toDouble()
                    gain = (3.0 - 2.0 * t) * ((1.25 - minGain) * t * t) + minGain
                } else {
                    // Speed 0.9 gives t = 0.5 and gain 2·0.0625 + 1.25 = 1.375. Speeds of 1.2 and
                    // above cap at 1.5.
                    val t = ((speed - 0.6f) / 0.6f).coerceIn(0.0f, 1.0f).toDouble()
                    gain = (3.0 - t * 2.0) * (0.25 * t * t) + 1.25
                }
                val scaled = delta * gain
                // Ordinals 0 and 2 scale raw multiplicatively, doubling it per 60 or 80 dp of
                // scaled movement, while ordinal 1 adds one unit per 10 dp. Any other value is
                // rejected.
                val newRaw: Double = when (dragParam.ordinal) {
                    0 -> Math.pow(2.0, scaled / 60.0) * drag.raw
                    1 -> scaled / 10.0 + drag.raw
                    2 -> Math.pow(2.0, scaled / 80.0) * drag.raw
                    3 -> error("PREAMP has its own drag")
                    else -> throw NoWhenBranchMatchedException()
                }
                val min = scale.min
                // pastEnd is decided on the unclamped value, but raw is stored clamped, so
                // continued outward dragging does not build up travel beyond the range.
                drag.pastEnd = newRaw < min || newRaw > scale.max
                val clamped = newRaw.coerceIn(min, scale.max)
                drag.raw = clamped
                val quantize = scale.quantize(clamped)

                // The reject haptic fires only on the first event past an end, because booleanRef
                // stays true until the value returns inside the range.
                if ((regex.element).pastEnd) {
                    if (!booleanRef.element) haptics.reject()
                    booleanRef.element = true
                } else {
                    booleanRef.element = false
                }

                // The setter is called only when the quantized value differs from the current
                // state, so sub-step movement causes no update.
                if (quantize != (stateSnapshotValue.value as Number).toDouble()) {
                    (state.value as Function1<Double, *>).invoke(quantize)
                }

                // The lift guard sees every movement with its time, position and quantized value,
                // whether or not the value changed.
                liftGuard.move(pointerInputChange.uptimeMillis, pointerInputChange.position, quantize)

                // A crossing haptic is considered only when the value moved away from the last
                // reported one and the guard is not settling. doubleRef advances only here, so
                // during settling later events still compare against the earlier value.
                if (quantize != doubleRef.element && !liftGuard.settling(uptimeMillis)) {
                    val crossing = param.crossing(doubleRef.element, quantize)
                    if (crossing > 0) haptics.crossing(crossing)
                    doubleRef.element = quantize
                }
                return Unit
            }
        }
    }
}
