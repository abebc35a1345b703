package androidx.compose.runtime

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.collection.MutableScatterMap
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.ContentInViewNode
import androidx.compose.foundation.gestures.UpdatableAnimationState
import androidx.compose.foundation.internal.throwIllegalStateException
import androidx.compose.foundation.layout.ArrangementExternalSyntheticLambda0
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.LazyListItemProviderImpl
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.layout.LazyLayoutNearestRangeState
import androidx.compose.foundation.pager.PagerLayoutIntervalContent
import androidx.compose.foundation.relocation.BringIntoViewResponderNode
import androidx.compose.material.ripple.RippleNodeOnAttach1
import androidx.compose.material3.IconKtExternalSyntheticLambda0
import androidx.compose.material3.ModalBottomSheetKtModalBottomSheet5_1
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.TooltipStateImpl
import androidx.compose.runtime.composer.gapbuffer.GapAnchor
import androidx.compose.runtime.composer.gapbuffer.SlotReader
import androidx.compose.runtime.composer.gapbuffer.SlotWriter
import androidx.compose.runtime.composer.gapbuffer.changelist.ChangeList
import androidx.compose.runtime.composer.gapbuffer.changelist.OperationErrorContext
import androidx.compose.runtime.internal.AtomicInt
import androidx.compose.runtime.internal.AwaiterQueue
import androidx.compose.runtime.tooling.ComposeStackTrace
import androidx.compose.runtime.tooling.ComposeStackTraceFrame
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.AndroidGraphicsContext2
import androidx.compose.ui.layout.VerticalRuler
import androidx.compose.ui.node.LookaheadCapablePlaceable
import androidx.compose.ui.node.NodeCoordinator
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.spatial.RectList
import androidx.compose.ui.text.android.LayoutHelper
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.buildTrace
import androidx.compose.ui.unit.roundToIntRect
import androidx.emoji2.text.MetadataRepo
import androidx.lifecycle.WeakReference
import io.github.talvinor.contour.MainActivityOnCreate3_1_1
import io.github.talvinor.contour.core.ApoText
import io.github.talvinor.contour.core.DacImport
import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.core.native_.FiioReset
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.core.native_.FiioResetSortedBy1
import io.github.talvinor.contour.core.native_.FiioRestoreResult
import io.github.talvinor.contour.core.native_.MoondropCatalog
import io.github.talvinor.contour.core.native_.MoondropCodec
import io.github.talvinor.contour.core.native_.NativeSession
import io.github.talvinor.contour.core.native_.NativeSessionExternalSyntheticLambda9
import io.github.talvinor.contour.core.native_.NativeWriteResult
import io.github.talvinor.contour.core.native_.SettingWriteOutcome
import io.github.talvinor.contour.core.native_.WalkPlaySession
import io.github.talvinor.contour.core.native_.WriteOutcome
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.AppModelExternalSyntheticLambda0
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.DacEditor1
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.model.SenderExternalSyntheticLambda3
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link
import io.github.talvinor.contour.usb.ResetUi
import io.github.talvinor.contour.usb.UsbLog
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Holds three captured values and a kind that picks which body invoke runs. Each kind casts first,
 * second and third to its own types, so a value of the wrong type throws ClassCastException.
 */
@Suppress("UNCHECKED_CAST")
class GapComposerLambda0(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Byte,
) : () -> Any? {

    /**
     * This builds kind 0; the reference argument is not stored.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(
        composer: GapComposer,
        list: ChangeList,
        reader: SlotReader,
        reference: MovableContentStateReference,
    ) : this(composer, list, reader, 0)

    // Writes the saved slots and settings back to the DAC after a factory reset, then returns to the saved slot
    private fun restoreFactoryResetBackup(): FiioRestoreResult {
        val session = first as NativeSession
        val backup = second as FiioResetBackup
        val log = third as DacEditor1
        val codec = session.codec()
        val config = codec.mShader as FiioConfig
        // A config without a factory reset throws before the backup is examined.
        if (FiioReset.offered(config)) {
            // Any problem in the backup throws "Backup incomplete" before anything is written.
            val problems = backup.problems(config)
            val userSlots = config.userSlots
            val slotLabels = config.slotLabels
            if (problems.isEmpty()) {
                val results = ArrayList<String>()
                var allRestored = true
                var sessionEnded = false
                // Slots are restored in sorted order, then settings, then the active slot. After
                // an IOException every later item is only reported as not restored, and no further
                // write is tried.
                for (slotBackup in backup.slots.sortedWith(FiioResetSortedBy1(15))) {
                    val slot = slotBackup.slot
                    val label = slotLabels[slot] ?: "slot $slot"
                    if (sessionEnded) {
                        results.add("$label: not restored (the DAC session ended)")
                    } else {
                        try {
                            val eq = codec.importExact(slotBackup.snapshot)
                            // Only the bands and preamp from the exact import matter here. The
                            // name falls back to an empty string when the backup kept none.
                            val profile = Profile(
                                "restore-$slot",
                                slotBackup.name ?: "",
                                null,
                                null,
                                eq.bands,
                                eq.preampDb,
                                0L,
                                0L,
                            )
                            val result = session.guarded(
                                AppModelExternalSyntheticLambda0(session, profile, null, slot, 7)
                            ) as NativeWriteResult
                            val verified = result.verified
                            val reason = result.reason
                            val status = if (verified) "VERIFIED" else "NOT VERIFIED"
                            val detail = if (reason != null) ": $reason" else ""
                            log.invoke("reset restore: $label $status$detail")
                            if (verified) {
                                val note = if (reason != null) " ($reason)" else ""
                                results.add("$label: restored$note")
                            } else {
                                results.add("$label: NOT restored: $reason")
                            }
                            if (verified) {
                                continue
                            }
                        } catch (e: IOException) {
                            results.add("$label: NOT restored: ${e.message}")
                            allRestored = false
                            sessionEnded = true
                            continue
                        } catch (e: IllegalArgumentException) {
                            results.add("$label: NOT restored: ${e.message}")
                        }
                    }
                    // Reached for any slot that was not verified, that failed with
                    // IllegalArgumentException, or that was skipped because the session ended.
                    // Only a verified slot continues past this.
                    allRestored = false
                }
                val settingsById = (session.target as DeviceTarget).settings.associateBy { it.id }
                for (entry in backup.settings.entries.sortedWith(FiioResetSortedBy1(16))) {
                    val key = entry.key
                    val saved = (entry.value as Number).toInt()
                    // A saved setting the target no longer lists is skipped silently and does not
                    // affect allRestored.
                    val setting = settingsById[key] ?: continue
                    val label = setting.label
                    if (sessionEnded) {
                        results.add("$label: not restored (the DAC session ended)")
                    } else {
                        // Settings with writes disabled are skipped without a result line, and
                        // they still count as restored.
                        if (!setting.writeEnabled) {
                            continue
                        }
                        try {
                            val current = session.readValue(codec, setting, log)
                            // A null read means the value is unknown, so the saved value is
                            // written anyway.
                            if (current != null && current == saved) {
                                results.add("$label: unchanged")
                                continue
                            }
                            when (val outcome = session.writeOne(codec, setting, saved, log)) {
                                SettingWriteOutcome.Verified -> {
                                    results.add("$label: restored")
                                    continue
                                }
                                is SettingWriteOutcome.Mismatch ->
                                    results.add("$label: NOT restored: the DAC reads ${outcome.read}, saved $saved")
                                SettingWriteOutcome.NoReply ->
                                    results.add("$label: NOT restored: no reply")
                            }
                        } catch (e: IOException) {
                            results.add("$label: NOT restored: ${e.message}")
                            allRestored = false
                            sessionEnded = true
                            continue
                        } catch (e: IllegalArgumentException) {
                            results.add("$label: NOT restored: ${e.message}")
                        }
                    }
                    // Only "unchanged" and "Verified" settings skip this. A mismatch, no reply, an
                    // exception or an ended session all clear allRestored.
                    allRestored = false
                }
                val activeSlot = backup.activeSlot
                // The slot switch is attempted only while the session is alive and only for a user
                // slot. A different reported slot is stated in the message, not thrown, and an
                // IOException here leaves allRestored unchanged.
                if (!sessionEnded && activeSlot != null && userSlots.contains(activeSlot)) {
                    try {
                        val reported = (session.guarded(
                            NativeSessionExternalSyntheticLambda9(session, activeSlot, 0)
                        ) as Number).toInt()
                        val message = if (reported == activeSlot) {
                            val slotName = slotLabels[activeSlot]
                            "The DAC is back on " + (slotName ?: "slot $activeSlot")
                        } else {
                            val slotName = slotLabels[activeSlot]
                            "The DAC reports slot $reported, not " + (slotName ?: "slot $activeSlot")
                        }
                        results.add(message)
                    } catch (e: IOException) {
                        results.add("The DAC did not confirm the return to slot $activeSlot: ${e.message}")
                    }
                } else if (activeSlot != null && !userSlots.contains(activeSlot)) {
                    results.add("The DAC was on a stock preset or Close EQ before the reset: choose it on the DAC")
                }
                // allRestored is true only if every slot verified and every writable setting was
                // unchanged or verified.
                return FiioRestoreResult(results, allRestored)
            }
            throw IllegalArgumentException("Backup incomplete: " + problems.joinToString("; "))
        }
        throw IllegalArgumentException(config.productName + " has no factory reset in Contour")
    }

    override fun invoke(): Any? {
        when (kind.toInt()) {
            0 -> {
                // Runs the movable content lambda on another change list and reader, then restores the composer
                val composer = first as GapComposer
                val list = second as ChangeList
                val reader = third as SlotReader
                val changeListWriter = composer.changeListWriter
                val changeList = changeListWriter.changeList
                // Each swap is undone in its own finally, innermost first. This way the change
                // list, reader, overrides, provider updates and implicitRootStart are all restored
                // even if the nested lambda throws.
                try {
                    changeListWriter.changeList = list
                    val previousReader = composer.reader
                    val nodeCountOverrides = composer.nodeCountOverrides
                    val providerUpdates = composer.providerUpdates
                    // The outer composer's overrides and provider updates are cleared so they do
                    // not leak into the nested content. They are put back afterwards.
                    composer.nodeCountOverrides = null
                    composer.providerUpdates = null
                    try {
                        composer.reader = reader
                        val implicitRootStart = changeListWriter.implicitRootStart
                        try {
                            changeListWriter.implicitRootStart = false
                            composer.invokeMovableContentLambda(null, null)
                        } finally {
                            changeListWriter.implicitRootStart = implicitRootStart
                        }
                    } finally {
                        composer.reader = previousReader
                        composer.nodeCountOverrides = nodeCountOverrides
                        composer.providerUpdates = providerUpdates
                    }
                } finally {
                    changeListWriter.changeList = changeList
                }
                return Unit
            }
            1 -> {
                val node = first as ContentInViewNode
                val state = second as UpdatableAnimationState
                val spec = third as BringIntoViewSpec
                val bringIntoViewRequests = node.bringIntoViewRequests
                // Resumes every pending request whose bounds are already fully visible
                while (true) {
                    val beyondBoundsItems = bringIntoViewRequests.beyondBoundsItems
                    var size = beyondBoundsItems.size
                    if (size == 0) {
                        break
                    }
                    if (size == 0) {
                        throw NoSuchElementException("MutableVector is empty.")
                    }
                    size--
                    val rect = (beyondBoundsItems.content[size] as ContentInViewNode.Request).currentBounds.invoke() as Rect?
                    if (if (rect == null) false else !node.isMaxVisible(rect)) {
                        break
                    }
                    val requests = bringIntoViewRequests.beyondBoundsItems
                    (requests.removeAt(requests.size - 1) as ContentInViewNode.Request).continuation.resume(Unit)
                }
                // Focus tracking stops once the focused child's rect is fully visible.
                if (node.trackingFocusedChild) {
                    val rect = node.getFocusedRect.invoke() as Rect?
                    if (rect != null && node.isMaxVisible(rect)) {
                        node.trackingFocusedChild = false
                    }
                }
                state.value = node.calculateScrollDelta(spec, 0L)
                return Unit
            }
            2 -> {
                val state = first as DerivedSnapshotState<*>
                val listState = second as LazyListState
                val itemScope = third as LazyItemScopeImpl
                val value = state.value as LazyListIntervalContent
                val keyIndexMap = RectList(
                    (listState.scrollPosition.currentInteraction as LazyLayoutNearestRangeState).value as IntRange,
                    value,
                )
                return LazyListItemProviderImpl(listState, value, itemScope, keyIndexMap)
            }
            3 -> {
                val state = first as MutableState<*>
                val state1 = second as MutableState<*>
                val function = third as () -> Any?
                return PagerLayoutIntervalContent(
                    state.value as Function4<Any?, Any?, Any?, Any?, Any?>,
                    state1.value as Function1<Any?, Any?>,
                    (function.invoke() as Number).toInt(),
                )
            }
            4 -> {
                val node = first as BringIntoViewResponderNode
                val rect = BringIntoViewResponderNode.`bringIntoView$localRect`(
                    node,
                    second as NodeCoordinator,
                    third as RecomposerExternalSyntheticLambda6,
                )
                var result: Any? = null
                if (rect != null) {
                    val responder = node.responder
                    // A viewport of (-1, -1) means the responder has not been placed yet.
                    if (responder.viewportSize == IntSize(-1, -1)) {
                        throwIllegalStateException("Expected BringIntoViewRequester to not be used before parents are placed.")
                    }
                    // The local rect is shifted by the negated relocation offset. The result is
                    // null when there is no local rect.
                    result = rect.translate(
                        -responder.relocationOffset(rect, responder.getViewportSizeOrZero(), 0L)
                    )
                }
                return result
            }
            5 -> {
                val state = first as SheetState
                val scope = second as CoroutineScope
                val state1 = third as SheetState
                if (state.anchoredDraggableState.confirmValueChange(SheetValue.Expanded)) {
                    scope.launch(
                        block = ModalBottomSheetKtModalBottomSheet5_1(state1, null, 6)
                            as suspend CoroutineScope.() -> Unit
                    )
                }
                // This returns true whether or not the value change was confirmed and the launch
                // happened.
                return true
            }
            6 -> {
                val impl = first as TooltipStateImpl
                val scope = second as CoroutineScope
                val state = third as MutableState<Boolean>
                if (impl.isVisible) {
                    scope.launch(
                        block = MainActivityOnCreate3_1_1(impl, null, 2) as suspend CoroutineScope.() -> Unit
                    )
                    // The state is cleared at once, without waiting for the launched coroutine.
                    state.value = false
                }
                return Unit
            }
            7 -> {
                val anchor = first as GapAnchor?
                val writer = second as SlotWriter
                val context = third as OperationErrorContext
                // With a null anchor the trace starts from the writer's current group.
                if (anchor != null) {
                    writer.advanceBy(writer.anchorIndex(anchor) - writer.currentGroup)
                }
                val list = buildTrace(writer, null, writer.currentGroup, null)
                val frame = list.lastOrNull() as ComposeStackTraceFrame?
                val groupOffset = frame?.groupOffset
                var list1 = context.buildStackTrace(groupOffset)
                // The first frame of the context trace keeps its group key but takes the writer's
                // group offset. The writer's frames come first in the combined trace.
                if (groupOffset != null && list1.isNotEmpty()) {
                    val firstFrame = list1.first()
                    val rest = list1.drop(1)
                    val groupKey = firstFrame.groupKey
                    list1 = listOf(ComposeStackTraceFrame(groupKey, null, groupOffset)) + rest
                }
                return ComposeStackTrace(list + list1, context.sourceInformationEnabled)
            }
            8 -> {
                val awaiter = first as AwaiterQueue.Awaiter
                val helper = second as LayoutHelper
                val ref = third as Ref.IntRef
                // The awaiter is cancelled before the counter changes.
                awaiter.cancel()
                val paragraphBidi = helper.paragraphBidi as AtomicInt
                val element = ref.element
                // Bits 27 to 30 carry the tag the count belongs to; only a matching tag is decremented
                do {
                    // The compare-and-set loop retries after a concurrent change. With a
                    // non-matching tag it writes the same value back and ends the loop.
                    val current = paragraphBidi.get()
                } while (!paragraphBidi.compareAndSet(
                        current,
                        if ((current ushr 27 and 0xf) == element) current - 1 else current,
                    )
                )
                return Unit
            }
            9 -> {
                val function = first as (Any?, Any?) -> Any?
                val regex = second as Regex
                val ruler = third as VerticalRuler
                val placeable = regex.nativePattern as LookaheadCapablePlaceable
                // The map and one scope per ruler are created on first use and reused afterwards.
                var map = placeable._rulerScopes
                if (map == null) {
                    map = MutableScatterMap()
                    placeable._rulerScopes = map
                }
                var rulerScope = map[ruler]
                if (rulerScope == null) {
                    rulerScope = LookaheadCapablePlaceable.ResettableRulerScope(placeable)
                    map[ruler] = rulerScope
                }
                val scope = rulerScope as LookaheadCapablePlaceable.ResettableRulerScope
                // The flag is reset before each call, so it reflects only this invocation.
                scope.coordinatesAccessed = false
                function.invoke(scope, ruler)
                return Unit
            }
            10 -> {
                val function = first as (Any?) -> Any?
                val coordinator = second as NodeCoordinator
                val ref = third as Ref.BooleanRef
                val graphicsLayerScope = NodeCoordinator.graphicsLayerScope
                function.invoke(graphicsLayerScope)
                val shapeUnchanged = coordinator.lastShape == graphicsLayerScope.shape
                val clipChanged = coordinator.lastClip != graphicsLayerScope.clip
                val outline = graphicsLayerScope.shape.createOutline(
                    graphicsLayerScope.size,
                    graphicsLayerScope.layoutDirection,
                    graphicsLayerScope.graphicsDensity,
                )
                graphicsLayerScope.outline = outline
                val boundsUnchanged = coordinator.graphicsOutlineBoundsCache == outline?.bounds
                // The reference tells the caller whether the outline bounds changed.
                ref.element = !boundsUnchanged
                if (!shapeUnchanged || clipChanged || !boundsUnchanged) {
                    coordinator.lastShape = graphicsLayerScope.shape
                    coordinator.lastClip = graphicsLayerScope.clip
                    val currentOutline = graphicsLayerScope.outline
                    var rect = Rect.Zero
                    // The cache keeps the unrounded bounds, or Rect.Zero when there is no outline.
                    coordinator.graphicsOutlineBoundsCache = currentOutline?.bounds ?: rect
                    val outline1 = graphicsLayerScope.outline
                    if (outline1 != null) {
                        val bounds1 = outline1.bounds
                        if (bounds1 != null) {
                            val intRect = bounds1.roundToIntRect()
                            // Each edge is rounded to a whole pixel. For example, (0.4, 1.6, 10.2,
                            // 20.7) becomes (0, 2, 10, 21).
                            rect = Rect(
                                intRect.left.toFloat(),
                                intRect.top.toFloat(),
                                intRect.right.toFloat(),
                                intRect.bottom.toFloat(),
                            )
                        }
                    }
                    coordinator.lastOutlineBounds = rect
                    // Semantics are invalidated only after the block has run once before. That
                    // happens when the clip changed, or when clipping is on and the shape changed.
                    if (coordinator.wasLayerBlockInvoked && (clipChanged || coordinator.lastClip && !shapeUnchanged)) {
                        coordinator.layoutNode.invalidateSemantics()
                    }
                }
                // This is set on every run, including runs where nothing changed.
                coordinator.wasLayerBlockInvoked = true
                return Unit
            }
            11 -> {
                val view = first as AbstractComposeView
                val listener = second as AndroidGraphicsContext2
                val lambda = third as ArrangementExternalSyntheticLambda0
                view.removeOnAttachStateChangeListener(listener)
                getPoolingContainerListenerHolder(view).listeners.remove(lambda)
                return Unit
            }
            12 -> {
                val repo = first as MetadataRepo
                val list = second as ArrayList<*>
                val preampDb = third as Double
                val io = repo.mRootNode as WeakReference
                val model = repo.mMetadataList as MoondropCatalog.Model
                val size = list.size
                val writableIndexes = model.writableIndexes
                // More than 8 bands is rejected before any read or write.
                if (size > 8) {
                    throw IllegalArgumentException("${list.size} bands; DAWN PRO2 has 8")
                }
                val bands = ArrayList<MoondropCodec.BandWrite>(8)
                for (position in 0 until 8) {
                    // Positions past the end of the list get a neutral band, so a short list still
                    // writes all 8 bands. A present band must carry its own position as its index.
                    var band = list.getOrNull(position) as MoondropCodec.BandWrite?
                    if (band == null) {
                        band = MoondropCodec.neutralBand(position)
                    } else {
                        val index = band.index
                        if (index != position) {
                            throw IllegalArgumentException("Band $index stands at position $position")
                        }
                    }
                    bands.add(band)
                }
                // This first plan is computed and discarded with a global gain of 0. Any exception
                // it raises stops the write before the DAC is read or sent anything.
                MoondropCodec.writeSteps(model, bands, preampDb, 0)
                val snapshot = repo.read(false)
                repo.mTypeface = snapshot
                val activeIndex = snapshot.activeIndex
                // Steps are sent only when the DAC's active EQ index is one of the writable
                // indexes. Otherwise the code throws below and nothing is written.
                if (writableIndexes.contains(activeIndex.toInt())) {
                    val steps = MoondropCodec.writeSteps(model, bands, preampDb, snapshot.globalGain.rawQ8)
                    // Every payload is checked before the first one is sent, so a bad step aborts
                    // with nothing written rather than leaving a partial EQ on the DAC.
                    for (step in steps) {
                        MoondropCodec.requireSendable(step.payload)
                    }
                    for (step in steps) {
                        io.send(step.payload)
                        io.pause(step.delayAfterMs)
                    }
                    val snapshot1 = repo.read(true)
                    val activeIndex1 = snapshot1.activeIndex
                    UsbLog.line("Moondrop write: EQ index found $activeIndex, after the write $activeIndex1")
                    val mismatches = ArrayList(MoondropCodec.matches(bands, activeIndex1, snapshot1.bands))
                    // Pre-gain is compared in Q8 (value times 256). For example, -3.5 dB expects
                    // -896.
                    val expectedQ8 = WalkPlay.jsRound(preampDb * 256.0).toInt()
                    val preGain = snapshot1.preGain
                    val preGainNote: String?
                    if (preGain == null) {
                        preGainNote = "pre-gain not confirmed: no valid read of 0x23"
                    } else {
                        val rawQ8 = preGain.rawQ8
                        if (rawQ8 != expectedQ8) {
                            mismatches.add("pre-gain $expectedQ8 -> $rawQ8 (Q8)")
                        }
                        preGainNote = null
                    }
                    // The EQ index before and after the write is appended only when something else
                    // already mismatched.
                    if (mismatches.isNotEmpty()) {
                        mismatches.add("EQ index $activeIndex -> $activeIndex1")
                    }
                    val message = (mismatches + listOfNotNull(preGainNote)).joinToString("; ")
                    // Success means no mismatches. A missing pre-gain read adds a note to the
                    // message but does not make the outcome fail, and an empty message becomes
                    // null.
                    return WriteOutcome(mismatches.isEmpty(), false, if (message.isEmpty()) null else message, snapshot1)
                }
                throw IllegalStateException(
                    "The DAC is on EQ index " + activeIndex +
                        ", one of the unit's own presets (Contour writes EQ index " +
                        writableIndexes.sorted().joinToString(" or ") +
                        "): switch the DAC to its PEQ mode first; nothing written"
                )
            }
            13 -> return restoreFactoryResetBackup()
            14 -> {
                val session = first as WalkPlaySession
                val profile = session.profile
                val ready = second as DevicePlan.Ready
                val slotOverride = third as Int?
                val encoded = runCatching { profile.protocol.writeSequence(ready, 0) }.getOrNull()
                if (encoded != null) {
                    val protocol = profile.protocol
                    var slot: Int
                    if (protocol.experimental) {
                        val bands = ready.bands
                        // Experimental protocols need one band per slot, each at its own index.
                        if (bands.size != protocol.caps.bands) {
                            throw IllegalArgumentException("Plan does not cover every ${profile.name} slot")
                        }
                        for (index in bands.indices) {
                            if ((bands[index] as WalkPlay.BandWrite).index != index) {
                                throw IllegalArgumentException("Plan does not cover every ${profile.name} slot")
                            }
                        }
                        slot = session.read().slot
                    } else {
                        session.request(WalkPlay.report(128, 12, 0), "version", SenderExternalSyntheticLambda3(10))
                        // The slot is byte 36 of the reply, masked to 0..255. The version request
                        // is sent first.
                        slot = session.request(
                            WalkPlay.report(128, 9, 0),
                            "slot",
                            SenderExternalSyntheticLambda3(11),
                        )[36].toInt() and 0xff
                    }
                    // An override replaces the slot that was read, but the read still happens.
                    if (slotOverride != null) {
                        slot = slotOverride
                    }
                    // lastSlot is recorded before any step is sent, so it is set even if sending
                    // fails.
                    session.lastSlot = slot
                    val steps = protocol.writeSequence(ready, slot)
                    for (step in steps) {
                        session.send(step.report)
                        session.io.pause(step.delayAfterMs)
                    }
                    val snapshot = session.read()
                    val mismatches = session.mismatches(ready, snapshot, slot)
                    val empty = mismatches.isEmpty()
                    val message = mismatches.joinToString("; ")
                    return WriteOutcome(empty, false, if (message.isEmpty()) null else message, snapshot)
                }
                throw IllegalStateException("The plan does not encode")
            }
            15 -> {
                val controller = first as DeviceController
                val confirm = second as FunctionReferenceImpl
                val state = third as MutableState<Any?>
                val question = if (controller.protocol.experimental) {
                    "Write the flat EQ (" + controller.protocol.caps.bands +
                        " x 0 dB, preamp 0) to the DAC and save it to its flash?"
                } else {
                    "Write the factory flat EQ (8 x 0 dB, preamp 0) to the DAC and save it to its flash?"
                }
                // This only stores the question and the confirm action for a dialog. Nothing is
                // written to the DAC here.
                state.value = Pair(question, confirm)
                return Unit
            }
            16 -> {
                val function = first as () -> Any?
                val context = second as Context
                val url = third as String
                try {
                    // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which lets a context that is not
                    // an activity start the viewer.
                    context.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)).addFlags(268435456))
                } catch (e: Throwable) {
                    // No app could open the link; the dialog closes anyway
                }
                // The callback runs whether or not a viewer opened.
                function.invoke()
                return Unit
            }
            17 -> {
                val controller = first as DeviceController
                val function = second as (Any?) -> Any?
                val deviceName = third as String
                // Without a verified reset the user is told why. Otherwise the confirm step opens
                // only when the device is connected, idle and not already resetting, and in any
                // other state nothing happens.
                if (!controller.resetEnabled) {
                    function.invoke(UiText.Plain("Not sent - FACTORY RESET is not verified on $deviceName yet"))
                } else if (controller.resetEnabled && controller.link == Link.CONNECTED &&
                    controller.resetUi == ResetUi.Idle && !controller.resetRunning
                ) {
                    controller.resetUi = ResetUi.Confirm
                }
                return Unit
            }
            18 -> {
                (first as (Any?) -> Any?).invoke((second as (Any?) -> Any?).invoke((third as DacSetting).label))
                return Unit
            }
            19 -> {
                val pair = first as Pair<*, *>?
                val model = second as AppModel
                val function = third as () -> Any?
                if (pair != null) {
                    val imported = pair.first as ImportedEq
                    model.create(imported.bands, imported.preampDb)
                    function.invoke()
                }
                return Unit
            }
            20 -> {
                val dacImport = first as DacImport
                val editor = second as DacEditor
                val function = third as () -> Any?
                if (dacImport is DacImport.Ready) {
                    val device = editor.device
                    val snapshot = device.snapshot
                    if (snapshot != null) {
                        val content = device.contentOf(snapshot)
                        if (content != null) {
                            editor.open(content, snapshot, true)
                        }
                    }
                }
                // The callback runs whether or not the editor opened. The editor opens only for a
                // ready import with a snapshot and content.
                function.invoke()
                return Unit
            }
            21 -> {
                val model = first as AppModel
                val profileId = second as String
                val name = third as String
                model.update(profileId, IconKtExternalSyntheticLambda0(name, 9))
                return Unit
            }
            22 -> {
                val model = first as AppModel
                val profileId = second as String
                val context = third as Context
                val profile = model.byId(profileId)
                if (profile != null) {
                    // If formatting fails, nothing is shared and no error is shown.
                    val text = runCatching { ApoText.formatProfile(profile) }.getOrNull()
                    if (text != null) {
                        val intent = Intent("android.intent.action.SEND").setType("text/plain")
                            .putExtra("android.intent.extra.SUBJECT", profile.name)
                            .putExtra("android.intent.extra.TEXT", text)
                        context.startActivity(Intent.createChooser(intent, profile.name))
                    }
                }
                return Unit
            }
            23 -> {
                val model = first as AppModel
                val profileId = second as String
                val function = third as (Any?, Any?) -> Any?
                val profile = model.byId(profileId)
                if (profile != null) {
                    val name = profile.name
                    // Replaces characters that file names cannot hold, then collapses whitespace
                    val cleaned = Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]").replace(name, " ")
                    val trimmed = cleaned.trim()
                    val collapsed = Regex("\\s+").replace(trimmed, " ")
                    function.invoke(profileId, (if (collapsed.isEmpty()) "Profile" else collapsed) + " Filters.txt")
                }
                return Unit
            }
            24 -> {
                val haptics = first as Haptics
                val sender = second as Sender
                val profile = third as Profile
                // The haptic step fires even when the A/B switch does not start.
                haptics.step()
                if (sender.foreground && !sender.busy && sender.canAb(profile)) {
                    sender.abProfileId = profile.id
                    sender.failedId = null
                    sender.abBusy = true
                    val abScope = sender.abScope
                    val block = RippleNodeOnAttach1(sender, profile, null, 26)
                    // The job is created lazily and stored in abJob before it starts, so abJob is
                    // set before the coroutine body runs.
                    val coroutine = abScope.launch(
                        start = CoroutineStart.LAZY,
                        block = block as suspend CoroutineScope.() -> Unit,
                    )
                    sender.abJob = coroutine
                    sender.abJob?.start()
                }
                return Unit
            }
            25 -> {
                val function = first as () -> Any?
                val function1 = second as (Any?) -> Any?
                val state = third as State<*>
                function.invoke()
                function1.invoke(state.value as String)
                return Unit
            }
            else -> {
                val profile = first as Profile?
                val sender = second as Sender
                val model = third as AppModel
                if (profile != null && !sender.device.abBypassed && !sender.busy) {
                    sender.leaveAb(RecomposerExternalSyntheticLambda4(model, profile, 26))
                }
                return Unit
            }
        }
    }
}
