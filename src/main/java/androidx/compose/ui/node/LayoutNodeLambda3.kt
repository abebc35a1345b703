package androidx.compose.ui.node

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.inputmethodservice.InputMethodService
import android.os.Trace
import android.util.Log
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.retain.ManagedRetainedValuesStore
import androidx.compose.runtime.retain.impl.throwIllegalStateException
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.LayoutNodeSubcompositionsState.NodeState
import androidx.compose.ui.layout.SubcomposeLayoutState
import androidx.compose.ui.platform.AndroidPlatformTextInputSession
import androidx.compose.ui.platform.ComposeViewContext
import androidx.compose.ui.platform.DerivedSize
import androidx.compose.ui.platform.LifecycleRetainedValuesStoreOwner
import androidx.compose.ui.spatial.RectManager
import androidx.compose.ui.text.input.TextInputServiceAndroid
import androidx.compose.ui.text.platform.style.ShaderBrushSpan
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.window.PopupLayout
import androidx.emoji2.text.MetadataRepo
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistryOwner
import androidx.window.layout.WindowMetricsCalculator
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.native_.KtMicroCatalog
import io.github.talvinor.contour.core.native_.KtMicroCodec
import io.github.talvinor.contour.core.native_.WalkPlaySession
import io.github.talvinor.contour.core.native_.WalkPlaySnapshot
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.ui.tune.Param
import io.github.talvinor.contour.usb.HidTransport
import io.github.talvinor.contour.usb.UsbLog
import io.github.talvinor.contour.usb.WalkPlayPort
import java.io.File
import java.io.IOException
import java.util.regex.Pattern
import kotlin.text.MatcherMatchResult
import kotlinx.coroutines.cancel
import kotlinx.serialization.descriptors.SerialDescriptorImpl
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.EnumSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.hashCodeImpl

/** Merged zero-argument lambda; [classId] selects which body runs on [capture]. */
class LayoutNodeLambda3(
    @JvmField val capture: Any?,
    @JvmField val classId: Byte,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId.toInt()) {
            0 -> {
                val node = capture as LayoutNode
                val layoutState = node.layoutDelegate
                val mpd = layoutState.measurePassDelegate
                // Marks the cached child delegate lists stale for the measure pass, and for the
                // lookahead pass when this node has one.
                mpd.childDelegatesDirty = true
                val lpd = layoutState.lookaheadPassDelegate
                if (lpd != null) {
                    lpd.childDelegatesDirty = true
                }
                Unit
            }
            1 -> {
                val nodeState = capture as NodeState
                // The composition is deactivated only once its active flag has turned false.
                if (!nodeState.activeState.value) {
                    nodeState.composition?.deactivate()
                }
                Unit
            }
            2 -> {
                val state = capture as SubcomposeLayoutState
                val sl = state.state
                val root = sl.root
                val nodes = root.foldedChildren
                val size = nodes.size
                // Runs only when the reusable count and the child count disagree. Every tracked
                // node is then forced to recompose, and one remeasure is requested.
                if (sl.reusableCount != size) {
                    sl.nodeToNodeState.forEachValue { it.forceRecompose = true }
                    // Inside a lookahead scope, the lookahead pass is remeasured instead of the
                    // main pass. A request already pending is not repeated.
                    if (root.lookaheadRoot != null) {
                        if (!root.layoutDelegate.lookaheadMeasurePending) {
                            root.requestLookaheadRemeasure()
                        }
                    } else if (!root.measurePending) {
                        root.requestRemeasure()
                    }
                }
                Unit
            }
            3 -> {
                (capture as AndroidPlatformTextInputSession).coroutineScope.cancel()
                Unit
            }
            4 -> Unit
            5 -> {
                val context = capture as ComposeViewContext
                val sizePx = IntSize.Zero
                val viewObj = context.view
                if (sizePx != IntSize.Zero) {
                    DerivedSize(sizePx, with(Density(viewObj.context)) { sizePx.toSize().toDpSize() })
                } else {
                    val baseContext = viewObj.context
                    // Unwraps ContextWrapper layers until an Activity, InputMethodService or
                    // Application is found. If the chain ends first, ctx becomes null.
                    var ctx: Context? = baseContext
                    while (true) {
                        if (ctx is ContextWrapper) {
                            if (ctx is Activity || ctx is InputMethodService || ctx is Application) break
                            val baseCtx = ctx.baseContext
                            if (baseCtx != null) {
                                ctx = baseCtx
                                continue
                            }
                        }
                        ctx = null
                        break
                    }
                    if (ctx != null) {
                        val metrics = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(ctx)
                        val w = metrics.bounds.width()
                        val h = metrics.bounds.height()
                        val packed = IntSize(w, h)
                        DerivedSize(packed, with(Density(ctx)) { packed.toSize().toDpSize() })
                    } else {
                        // With no window context, the configuration's dp screen size is converted
                        // to pixels and truncated. For example, 411dp at density 2.625 gives
                        // 1078.875, stored as 1078.
                        val config = baseContext.resources.configuration
                        val d = Density(baseContext)
                        val screenDp = DpSize(config.screenWidthDp.dp, config.screenHeightDp.dp)
                        val screenPx = with(d) { screenDp.toSize() }
                        val w = screenPx.width.toInt()
                        val h = screenPx.height.toInt()
                        val packedScreen = IntSize(w, h)
                        DerivedSize(packedScreen, screenDp)
                    }
                }
            }
            6 -> {
                val owner = capture as LifecycleRetainedValuesStoreOwner.RetainedValuesStoreEntry
                val store = owner._retainedValuesStore.block as ManagedRetainedValuesStore
                // A disposed store is left untouched.
                if (!store.isDisposed) {
                    if (store.isContentComposed) {
                        // Entering composition while already composed is an error, so one store
                        // cannot back two compositions.
                        throwIllegalStateException("ManagedValuesStore tried to enter composition twice. Did you attempt to install the same store multiple times or into two compositions?")
                    }
                    // Unused exited values are purged before the store is marked composed.
                    store.purgeUnusedExitedValues()
                    store.isContentComposed = true
                }
                Unit
            }
            7 -> {
                val r = capture as RectManager
                // The token is cleared before dispatch, so a token set by a callback during
                // dispatch is not wiped afterwards.
                r.dispatchToken = null
                Trace.beginSection("OnPositionedDispatch")
                // The finally block closes the trace section even if a callback throws.
                try {
                    r.dispatchCallbacks()
                } finally {
                    Trace.endSection()
                }
                Unit
            }
            8 -> {
                val view = (capture as MatcherMatchResult).matcher as View
                view.context.getSystemService("input_method") as InputMethodManager
            }
            9 -> {
                val t = capture as TextInputServiceAndroid
                BaseInputConnection(t.view, false)
            }
            10 -> {
                val s = capture as ShaderBrushSpan
                // An unspecified or empty size yields no shader.
                if (s.size == Size.Unspecified || s.size.isEmpty()) {
                    null
                } else {
                    s.shaderBrush.createShader(s.size)
                }
            }
            11 -> PopupLayout.`canCalculatePosition_delegate$lambda$0`(capture as PopupLayout)
            12 -> {
                val owner = capture as SavedStateRegistryOwner
                // A Recreator is registered as an observer on the owner's lifecycle.
                owner.lifecycle.addObserver(Recreator(owner))
                Unit
            }
            13 -> {
                val ctx = capture as Context
                val base = ctx.getExternalFilesDir(null) ?: error("No external backup directory")
                val dest = File(base, "backup/2026-09-25-before-v1")
                val destParent = requireNotNull(dest.parentFile)
                // Canonical-path checks make sure the backup directory and its parent are exactly
                // one level below the external files root. A symlink or "..", once resolved, would
                // change the parent or the name and fail here.
                check(destParent.canonicalFile.parentFile == base.canonicalFile && dest.canonicalFile.parentFile == destParent.canonicalFile && dest.canonicalFile.name == dest.name) { "Unsafe backup path" }
                if (dest.exists()) {
                    check(dest.isDirectory) { "Backup destination is not a directory" }
                } else {
                    val filesDir = ctx.filesDir
                    val parent = requireNotNull(dest.parentFile)
                    // The copy is staged in a hidden sibling and renamed into place at the end. A
                    // crash mid-copy leaves only the temp directory, which the next run deletes,
                    // never a partial backup at the final name.
                    val temp = File(parent, ".${dest.name}.tmp")
                    check(temp.canonicalFile.parentFile == parent.canonicalFile && temp.canonicalFile.name == temp.name) { "Unsafe temporary backup path" }
                    check(parent.isDirectory || parent.mkdirs()) { "Cannot create backup directory" }
                    if (temp.exists()) {
                        check(temp.deleteRecursively()) { "Cannot clear incomplete backup" }
                    }
                    check(File(temp, "profiles").mkdirs()) { "Cannot create backup profiles directory" }
                    check(filesDir.isDirectory && filesDir.listFiles() != null) { "Cannot read source library" }
                    val sourceProfiles = File(filesDir, "profiles")
                    val sourceState = File(filesDir, "state.json")
                    check(!sourceProfiles.exists() || sourceProfiles.canonicalFile.parentFile == filesDir.canonicalFile) { "Unsafe source profiles directory" }
                    // A state.json with no profiles directory is treated as a broken source
                    // library, not as an empty one.
                    check(sourceProfiles.exists() || !sourceState.exists()) { "Source profiles directory missing" }
                    var copied = 0
                    for (source in if (sourceProfiles.exists()) sourceProfiles.listFiles() ?: error("Cannot list source profiles") else emptyArray()) {
                        if (source.name.endsWith(".json")) {
                            val profileId = source.name.removeSuffix(".json")
                            // Only .json files whose stem is 1 to 64 letters, digits, '_' or '-'
                            // and that sit directly inside profiles are copied. Other names fail
                            // the whole backup instead of being skipped.
                            check(Pattern.compile("[A-Za-z0-9_-]{1,64}").matcher(profileId).matches() && source.canonicalFile.parentFile == sourceProfiles.canonicalFile) { "Unsafe source profile path" }
                            check(source.isFile) { "Unreadable source profile ${source.name}" }
                            source.copyTo(File(temp, "profiles/${source.name}"))
                            copied++
                        }
                    }
                    check(!sourceState.exists() || (sourceState.canonicalFile.parentFile == filesDir.canonicalFile && sourceState.isFile)) { "Unreadable or unsafe source state" }
                    if (sourceState.isFile) {
                        sourceState.copyTo(File(temp, "state.json"))
                        copied++
                    }
                    // The count includes state.json, so two profiles plus state gives "3 files".
                    check(temp.renameTo(dest)) { "Cannot finalize backup ${dest.name}" }
                    Log.i("ContourBackup", "backup 2026-09-25-before-v1: $copied files")
                }
                Unit
            }
            14 -> (capture as DeviceProtocol).data.caps()
            15 -> {
                val t = capture as MetadataRepo
                val model = t.mMetadataList as KtMicroCatalog.Model
                val xport = t.mEmojiCharArray as WalkPlayPort
                val profile = xport.deviceKey
                // Each catalog query frame is answered through the port before the snapshot is
                // built.
                val queries = KtMicroCodec.readQueries(model).map { frame -> t.reply(frame, 82) }
                val snapshot = KtMicroCodec.snapshot(model, profile, queries)
                // Register 36 is read a second time after the snapshot. A mismatch means the EQ
                // enable state changed between the two reads, so the snapshot is rejected.
                val enable = KtMicroCodec.parseRegister(t.reply(KtMicroCodec.readRegister(36), 82), profile, 36, 82)
                require(enable == snapshot.registers.single { it.register == 36 }) { "KT EQ enable changed during read" }
                // The register 1 reply is optional. An I/O or argument failure calls guard() on
                // the port and the snapshot is rebuilt without it, leaving digitalGain null.
                val gain = try {
                    t.reply(KtMicroCodec.readRegister(1), 82)
                } catch (e: IOException) {
                    xport.guard()
                    null
                } catch (e: IllegalArgumentException) {
                    xport.guard()
                    null
                }
                val full = KtMicroCodec.snapshot(model, profile, queries + listOfNotNull(gain))
                if (full.digitalGain == null) UsbLog.line("KT channel layout unknown: no valid 0x01 reply; digital DAC gain unknown.")
                full
            }
            16 -> {
                val session = capture as WalkPlaySession
                val profile = session.profile
                // MICRO frames are used unvalidated; every other protocol checks reply headers
                // before fields are read.
                val microfire = profile.protocol == DeviceProtocol.MICRO
                val versionFrame = session.request(WalkPlay.report(0x80, 0x0C, 0), "version") { x: ByteArray -> x.onVersion() }
                val version = if (microfire) WalkPlay.parseVersion(versionFrame) else {
                    require(profile.protocol.isReply(0x0C, versionFrame)) { "Invalid version reply" }
                    WalkPlay.parseVersion(versionFrame).also {
                        // The firmware version must be non-empty printable ASCII (space through
                        // '~').
                        require(it.isNotEmpty() && it.all { char -> char >= ' ' && char < '\u007f' }) { "Invalid firmware version" }
                    }
                }
                val slotFrame = session.request(WalkPlay.report(0x80, 0x09, 0), "slot") { x: ByteArray -> x.onSlot() }
                val slotByte = if (microfire) slotFrame[0x24] else {
                    require(profile.protocol.isBandReply(0, slotFrame)) { "Invalid bulk slot reply" }
                    profile.protocol.parseBand(0, slotFrame)
                    slotFrame[0x24]
                }
                // Masked to 0..255, so a raw byte of -1 becomes slot 255.
                val activeSlot = slotByte.toInt() and 0xff
                val bands = (0 until profile.bands).map { index ->
                    val head = WalkPlay.report(0x80, 0x09, 0, 0, index, 0)
                    // Only TRN devices get one retry, and only when the DAC did not answer. A
                    // second failure, or any other error, propagates.
                    val frame = try { session.request(head, "band $index") { x: ByteArray -> x.onBand(index) } } catch (error: IOException) {
                        if (profile.protocol != DeviceProtocol.TRN || error.message?.startsWith("the DAC did not answer") != true) throw error
                        UsbLog.line("band $index missing: asked once more")
                        session.request(WalkPlay.report(0x80, 0x09, 0, 0, index, 0), "band $index") { x: ByteArray -> x.onBand(index) }
                    }
                    profile.protocol.parseBand(index, frame)
                }
                val preampFrame = session.request(WalkPlay.report(0x80, 0x03, 0), "preamp") { x: ByteArray -> x.onPreamp() }
                val preamp = if (microfire) preampFrame[0x05] else {
                    require(profile.protocol.isReply(0x03, preampFrame)) { "Invalid preamp reply" }
                    // Bytes 3 and 4 must be 2 and 0 before byte 5 is read as the preamp value.
                    require(preampFrame[3] == 2.toByte() && preampFrame[4] == 0.toByte()) { "Invalid preamp header" }
                    preampFrame[0x05]
                }
                WalkPlaySnapshot(activeSlot, preamp, version, bands)
            }
            17 -> (capture as DacEditor).model.loading
            18 -> {
                val a = capture as TuneActions
                val param = Param.PREAMP
                val sheetState = a.sheetDelegate
                a.sender.leaveAb { sheetState.value = param }
                Unit
            }
            19 -> {
                (capture as HidTransport).checkSession()
                Unit
            }
            20 -> (capture as Array<*>).iterator()
            21 -> (capture as Iterable<*>).iterator()
            22 -> capture
            23 -> {
                val d = capture as SerialDescriptorImpl
                d.hashCodeImpl(d.typeParametersDescriptors)
            }
            else -> {
                val serializer = capture as EnumSerializer<*>
                val values = serializer.values
                val descriptor: PluginGeneratedSerialDescriptor = EnumDescriptor(values.size)
                // One element is added per enum constant, in declaration order. None is marked
                // optional.
                for (value in values) {
                    descriptor.addElement(value.name, false)
                }
                descriptor
            }
        }
    }
}
