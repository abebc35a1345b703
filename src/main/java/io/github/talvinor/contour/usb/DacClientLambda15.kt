/*
 * Bundles several unrelated callbacks behind one Function1, choosing the behaviour by a byte id
 * fixed at construction and reading six captured values whose types depend on that id. Ids 0, 6, 7
 * and 8 take an HidTransport, write an EQ profile through a device session, time it, log to UsbLog
 * and return a WriteResult built from a readback snapshot. Any id outside 0 and 2–8, which
 * includes 9, runs a probe sequence that records sent and received frames in a ProbeReport. Ids 2
 * to 5 serve the UI: filling a lazy list, reporting a setting write outcome, importing an EQ file
 * from a Uri and starting a band drag. Each constructor fixes one slot layout, and invoke must
 * read the slots back in that same layout.
 */
package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.native_.EchoA
import io.github.talvinor.contour.core.native_.Dawn
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.GapComposerLambda0
import androidx.compose.ui.Modifier
import io.github.talvinor.contour.core.parseImportedEq
import io.github.talvinor.contour.core.native_.FiioCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputChange
import io.github.talvinor.contour.core.native_.FamilySession
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.DevicePlan.Ready
import io.github.talvinor.contour.core.DevicePlan.Rejected
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.ProtocolMicro
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.core.native_.FamilyState
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.core.native_.FiioEffect
import io.github.talvinor.contour.core.native_.FiioFrame
import io.github.talvinor.contour.core.native_.KtMicroCatalog
import io.github.talvinor.contour.core.native_.KtMicroCodec
import io.github.talvinor.contour.core.native_.MoondropCatalog
import io.github.talvinor.contour.core.native_.MoondropCodec
import io.github.talvinor.contour.core.native_.NativeSession
import io.github.talvinor.contour.core.native_.NativeWriteResult
import io.github.talvinor.contour.core.native_.ProbePlan
import io.github.talvinor.contour.core.native_.ProbeReport
import io.github.talvinor.contour.core.native_.SettingWriteOutcome
import io.github.talvinor.contour.core.native_.WalkPlayProfile
import io.github.talvinor.contour.core.native_.WalkPlaySession
import io.github.talvinor.contour.core.native_.WalkPlaySnapshot
import io.github.talvinor.contour.core.native_.WriteOutcome
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.AppModelLambda0
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.dac.format
import io.github.talvinor.contour.ui.kit.LiftGuard
import io.github.talvinor.contour.ui.tune.BandDrag
import io.github.talvinor.contour.ui.tune.Param
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.IOException
import kotlin.Result
import kotlin.jvm.internal.Ref

/**
 * Shared callback whose behaviour is picked by [classId]; the meaning of the captured values
 * depends on that id.
 */
class DacClientLambda15 private constructor(
    private val classId: Byte,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val sixth: Any?,
) : Function1<Any?, Any?> {

    /**
     * Argument order differs from the primary constructor: first, third, fifth, fourth, sixth,
     * second, then the id. Ids 0, 2, 4 and 5 are built only through this constructor, so
     * callers must pass values in exactly this order.
     */
    constructor(
        first: Any?,
        third: Any?,
        fifth: Any?,
        fourth: Any?,
        sixth: Any?,
        second: Any?,
        classId: Byte,
    ) : this(classId, first, second, third, fourth, fifth, sixth)

    /**
     * Builds id 9, which falls to the final branch: integer goes to first, report to second,
     * target to third, handle to fourth, client to fifth and config to sixth. A null config
     * selects the reply-by-command probe. A non-null config with a null integer ends in
     * IllegalArgumentException once the session is opened.
     */
    constructor(
        config: FiioConfig?,
        client: DacClient,
        handle: DacHandle,
        target: DeviceTarget,
        report: ProbeReport,
        integer: Int?,
    ) : this(9.toByte(), integer, report, target, handle, client, config)

    /**
     * Builds id 3: map goes to first, function to second, setting to third, the string to fourth,
     * context to fifth and state to sixth, matching the casts in branch 3.
     */
    constructor(
        map: SnapshotStateMap<*, *>,
        setting: DacSetting,
        function: Function1<Any?, Any?>,
        context: Context,
        s: String,
        state: MutableState<*>,
    ) : this(3.toByte(), map, function, setting, s, context, state)

    /**
     * Builds id 6: the catalog model goes to first, the optional progress function to second,
     * target to third, handle to fourth, client to fifth and profile to sixth.
     */
    constructor(
        model: KtMicroCatalog.Model,
        function: Function1<Any?, Any?>?,
        handle: DacHandle,
        target: DeviceTarget,
        profile: Profile,
        client: DacClient,
    ) : this(6.toByte(), model, function, target, handle, client, profile)

    /**
     * Builds id 7 with the same layout as id 6, except that the prepared write takes the sixth
     * slot that id 6 uses for the profile.
     */
    constructor(
        model: MoondropCatalog.Model,
        result: MoondropWrite,
        function: Function1<Any?, Any?>?,
        handle: DacHandle,
        target: DeviceTarget,
        client: DacClient,
    ) : this(7.toByte(), model, function, target, handle, client, result)

    /**
     * Builds id 8: the device profile goes to first and the EQ Profile to sixth; the other slots
     * follow the id 6 layout.
     */
    constructor(
        profile: WalkPlayProfile,
        handle: DacHandle,
        profile1: Profile,
        function: Function1<Any?, Any?>?,
        target: DeviceTarget,
        client: DacClient,
    ) : this(8.toByte(), profile, function, target, handle, client, profile1)

    /**
     * Each branch casts the argument to the type it expects, so passing the wrong kind of value
     * throws ClassCastException before any work starts. The UI branches return Unit, while the
     * write branches return a WriteResult or throw.
     */
    override fun invoke(argument: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val slot = first as Int?
                val target = third as DeviceTarget
                val client = fifth as DacClient
                val handle = fourth as DacHandle
                val profile = sixth as Profile
                val function = second as Function1<Any?, Any?>?
                val transport = argument as HidTransport
                // The timer starts before the session is opened, so the reported elapsed time
                // includes setup, the write and verification.
                val elapsedRealtime = SystemClock.elapsedRealtime()
                UsbLog.line(
                    "native write: target slot " +
                        (slot ?: "active")
                )
                // The nullable progress function is wrapped only when it is present; otherwise the
                // write task receives null and reports no progress.
                val session = DacClient.nativeSession(target, handle, transport)
                val lambda = if (function != null) DacClientFractionAction(function as (Any?) -> Unit, 0.toByte()) else null
                // The write task runs inside session.guarded, and the result is cast on the
                // assumption that the task yields a NativeWriteResult.
                val result = session.guarded(
                    AppModelLambda0(session, profile, lambda, slot, 7.toByte())
                ) as NativeWriteResult
                // Runs after the guarded write and before any logging, so anything it throws stops
                // both the log lines and the returned result.
                transport.checkSession()
                val reason = result.reason
                // When a reason is present the log reads "VERIFIED, note: <reason>" or "NOT
                // VERIFIED: <reason>", depending on result.verified.
                if (reason != null) {
                    UsbLog.line(
                        "native write: " + (if (result.verified) "VERIFIED, note" else "NOT VERIFIED") +
                            ": " + reason
                    )
                }
                if (reason == null) {
                    UsbLog.line("native write: VERIFIED")
                }
                val verified = result.verified
                // The notes list is either empty or holds the single reason.
                val notes = listOfNotNull(reason)
                val elapsed = SystemClock.elapsedRealtime() - elapsedRealtime
                val readback = result.readback
                // A readback is required. Without one the branch throws IllegalArgumentException
                // with the same message that requireNotNull uses, even if the write itself
                // reported success.
                return if (readback != null) {
                    val snapshot = DacClient.nativeSnapshot(target, readback, 0L)
                    WriteResult(verified, notes, elapsed, 0L, snapshot)
                } else {
                    throw IllegalArgumentException("Required value was null.")
                }
            }
            2 -> {
                val list = first as List<Any?>
                val pairs = third as List<Pair<String, String>>
                val function = fifth as () -> Unit
                val text = fourth as String
                val context = sixth as Context
                val otherText = second as String
                val content = argument as LazyListIntervalContent
                // Fixed item order: the clickable text that runs the captured function, then the
                // second text, one item per list entry, the package name and a divider.
                content.item { Text(otherText, Modifier.clickable(onClick = function)) }
                content.item { Text(text) }
                // Passes a null key and a null content type for each entry; entries are shown
                // through toString, so a null entry renders as "null" and an empty list adds
                // nothing.
                content.items(list.size, null, { null }) { Text(list[it].toString()) }
                content.item { Text(context.packageName) }
                content.item { HorizontalDivider() }
                // Each pair adds three items: its first text, its second text and a divider. With
                // no pairs the list ends at the single divider above.
                for (pair in pairs) {
                    content.item { Text(pair.first) }
                    content.item { Text(pair.second) }
                    content.item { HorizontalDivider() }
                }
                return Unit
            }
            3 -> {
                val map = first as SnapshotStateMap<String, Boolean>
                val setting = third as DacSetting
                val function = second as (Any?) -> Unit
                val context = fifth as Context
                val text = fourth as String
                val state = sixth as MutableState<Boolean>
                val outcome = argument as SettingWriteOutcome?
                map.remove(setting.id)
                state.value = false
                // A verified write reports nothing. Every other outcome sends one UiText message
                // through the captured function.
                if (outcome != SettingWriteOutcome.Verified) {
                    if (outcome is SettingWriteOutcome.Mismatch) {
                        val label = setting.label
                        val list = listOf(
                            UiText.Core(label),
                            format(context, setting, outcome.read)
                        )
                        function(UiText.Res(R.string.dac_not_set_reads, list))
                    } else if (outcome == SettingWriteOutcome.NoReply) {
                        val list = listOf(text)
                        function(UiText.Res(R.string.dac_not_set_no_reply, list))
                    } else if (outcome == null) {
                        // no outcome means the write was not attempted
                        val list = listOf(text)
                        function(UiText.Res(R.string.dac_not_set_busy, list))
                    } else {
                        // Reached only for an outcome type not handled above; the map and flag
                        // have already been cleared by then.
                        throw NoWhenBranchMatchedException()
                    }
                }
                return Unit
            }
            4 -> {
                val scope = first as CoroutineScope
                val state = third as MutableState<Boolean>
                val model = fifth as AppModel
                val function = fourth as () -> Unit
                val context = sixth as Context
                val otherState = second as MutableState<Boolean>
                // A null Uri does nothing and returns at once.
                val uri = argument as Uri?
                if (uri != null) {
                    // The loading flag stays true until the read and parse finish in the coroutine
                    // below.
                    state.value = true
                    scope.launch {
                        // runCatching turns any read failure into null, and a null stream from
                        // openInputStream also yields null. The bytes are decoded as UTF-8 on the
                        // IO dispatcher.
                        val text = runCatching {
                            withContext(Dispatchers.IO) {
                                context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }
                            }
                        }.getOrNull()
                        // An unreadable file and a parser that returns null lead to the same error
                        // path.
                        val imported = text?.let { parseImportedEq(it) }
                        // Cleared before branching, so both success and failure end the loading
                        // state.
                        state.value = false
                        if (imported == null) {
                            // This second flag is set only on failure and is never reset here.
                            otherState.value = true
                        } else {
                            // The imported bands and preamp become a new profile in the model, and
                            // the captured callback runs only after that succeeds.
                            model.create(imported.bands, imported.preampDb)
                            function()
                        }
                    }
                }
                return Unit
            }
            5 -> {
                // The Ref holders are shared with any other code that captured the same holders,
                // which is how the drag start hands its values onward.
                val drag = first as Ref.ObjectRef<Any?>
                val param = third as Param
                val state: State<Number> = fifth as MutableState<Number>
                val flag = fourth as Ref.BooleanRef
                val lastValue = sixth as Ref.DoubleRef
                val guard = second as LiftGuard
                val change = argument as PointerInputChange
                val doubleValue = state.value.toDouble()
                // The drag records the parameter together with the value at press time, so later
                // movement can be measured from that start.
                drag.element = BandDrag(param, doubleValue)
                // Reset at every press so a flag left over from an earlier gesture does not carry
                // into this one.
                flag.element = false
                lastValue.element = state.value.toDouble()
                // The guard starts with the press time, the press position and the current value.
                guard.start(change.uptimeMillis, change.position, state.value)
                return Unit
            }
            6 -> {
                val model = first as KtMicroCatalog.Model
                val function = second as Function1<Any?, Any?>?
                val handle = fourth as DacHandle
                val target = third as DeviceTarget
                val profile = sixth as Profile
                val client = fifth as DacClient
                val transport = argument as HidTransport
                val elapsedRealtime = SystemClock.elapsedRealtime()
                // progress steps: two per read query, two per band, plus fixed overhead
                val readSteps = KtMicroCodec.readQueries(model).size * 2
                // Example: a model with 10 bands and 3 read queries gives readSteps 3*2 = 6, so
                // the total is 10*2 + 6 + 6 = 32.
                val totalSteps = model.bandCount * 2 + readSteps + 6
                val steps = DacClient.Steps(totalSteps, function)
                val lambda = DacClientStepTick(steps, 0.toByte())
                // The port receives a callback that advances the shared Steps counter, which was
                // sized to the total computed above.
                val port = WalkPlayPort(transport, handle) { lambda() }
                val repo = FamilySession(model, port)
                UsbLog.line(
                    "write: " + target.caps.name + ": " + model.bandCount +
                        " bands, EQ switch left as found"
                )
                // The preamp is forced to 0.0 in the compiled profile, so the profile's own preamp
                // is never sent on this path.
                val writeProfile = profile.copy(preampDb = 0.0)
                port.guard()
                // The device's current state is read first, because compile takes that snapshot as
                // its input together with the profile.
                val snapshot = repo.read()
                val map = KtMicroCodec.compile(writeProfile, snapshot, null)
                // lastRead is set to the compiled result before run is called, so the session sees
                // it while the writes execute.
                repo.lastRead = map
                repo.run(map)
                // The start time is passed along so the returned result can measure elapsed time
                // from the moment this branch began.
                return DacClient.savePending(repo, elapsedRealtime)
            }
            7 -> {
                val model = first as MoondropCatalog.Model
                val result = sixth as MoondropWrite
                val function = second as Function1<Any?, Any?>?
                val handle = fourth as DacHandle
                val target = third as DeviceTarget
                val client = fifth as DacClient
                val transport = argument as HidTransport
                val elapsedRealtime = SystemClock.elapsedRealtime()
                // Example: 2 read queries and 8 bands in the prepared write give readSteps 2*4 =
                // 8, so the total is 8 + 8 + 9 = 25.
                val readSteps = MoondropCodec.readQueries(model).size * 4
                // The prepared band list is cast to ArrayList; any other List implementation would
                // throw ClassCastException here.
                val matcher = result.matcher as ArrayList<Any?>
                val totalSteps = matcher.size + readSteps + 9
                val steps = DacClient.Steps(totalSteps, function)
                val lambda = DacClientStepTick(steps, 1.toByte())
                val port = WalkPlayPort(transport, handle) { lambda() }
                val repo = FamilySession(model, port)
                val name = target.caps.name
                val size = matcher.size
                val input = result.input
                UsbLog.line(
                    "write: " + name + ": as MOONDROP Hub (EQ index switch to 7 unchecked), " + size +
                        " bands, pre-gain " + input + " dB"
                )
                // The write runs inside the repository's guarded IO with the prepared bands and
                // pre-gain, and its result is cast to WriteOutcome.
                val outcome = repo.io.guarded(
                    GapComposerLambda0(repo, matcher, input, 12.toByte())
                ) as WriteOutcome
                transport.checkSession()
                val readback = outcome.readback
                val reason = outcome.reason
                // As in the other write branches, a missing readback throws
                // IllegalArgumentException instead of returning a result.
                return if (readback != null) {
                    val snapshot = readback as MoondropCodec.Snapshot
                    val activeIndex = snapshot.activeIndex
                    // Read after the write, so it holds whatever the session stored before
                    // writing; when nothing was stored, no previous index is reported.
                    val before = repo.lastRead as MoondropCodec.Snapshot?
                    // EQ index the DAC was on before the write, when it changed
                    var previousSlot: Int? = null
                    if (before != null) {
                        val beforeIndex = before.activeIndex
                        previousSlot = beforeIndex.toInt()
                        // Example: before 3 and after 7 reports previousSlot 3; before 7 and after
                        // 7 reports null, so the log and the result mention only a real change.
                        if (beforeIndex == activeIndex) {
                            previousSlot = null
                        }
                    }
                    val elapsed = SystemClock.elapsedRealtime() - elapsedRealtime
                    val status = if (outcome.verified) "VERIFIED" else "MISMATCH"
                    val detail: String? = if (reason != null) ", ".plus(reason) else null
                    UsbLog.line(
                        "write: " + status + (detail ?: "") + ", " + elapsed + " ms" +
                            (if (previousSlot != null) "; the DAC was on EQ index " + previousSlot else "") +
                            "; EQ index after: " + activeIndex.toInt()
                    )
                    val verified = outcome.verified
                    val notes = listOfNotNull(reason)
                    val dawn = Dawn(model, snapshot)
                    val dacSnapshot = DacClient.familySnapshot(target, dawn, 0L)
                    // The previous index is passed on so callers can tell that the DAC's active EQ
                    // index moved during the write.
                    WriteResult(verified, notes, elapsed, 0L, dacSnapshot, previousIndex = previousSlot)
                } else {
                    throw IllegalArgumentException("Required value was null.")
                }
            }
            8 -> {
                val profile = first as WalkPlayProfile
                val handle = fourth as DacHandle
                val eqProfile = sixth as Profile
                val preampDb = eqProfile.preampDb
                val bands = eqProfile.bands
                val function = second as Function1<Any?, Any?>?
                val target = third as DeviceTarget
                val client = fifth as DacClient
                val transport = argument as HidTransport
                val elapsedRealtime = SystemClock.elapsedRealtime()
                // The holder starts empty and is filled only once the plan is Ready, because the
                // frame count that sizes the progress total depends on the plan.
                val steps = Ref.ObjectRef<Any?>()
                val lambda = DacClientStepRefTick(steps, 0.toByte())
                val port = WalkPlayPort(transport, handle) { lambda() }
                val session = WalkPlaySession(profile, port)
                val protocol = profile.protocol
                val name = profile.name
                var plan: DevicePlan
                // The MICRO protocol plans with the device's caps and preamp limit and skips both
                // the renaming and the filter-type checks done below.
                if (protocol == DeviceProtocol.MICRO) {
                    val caps = profile.caps
                    val preampMaxDb = profile.preampMaxDb
                    plan = ProtocolMicro.plan(bands, preampDb, caps, preampMaxDb)
                } else {
                    plan = protocol.plan(bands, preampDb)
                    if (plan !is Ready) {
                        val rejected = plan as Rejected
                        plan = rejected
                        // report issues under the device's own name rather than the protocol's
                        if (name != protocol.caps.name) {
                            val issues = rejected.issues
                            // Example: when the protocol's name carries the fixed prefix and the
                            // device is named differently, both the full protocol name and the
                            // name without that prefix are replaced by the device name in each
                            // issue.
                            val list = ArrayList<String>(issues.size)
                            for (s in issues) {
                                list.add(
                                    s.replace(protocol.caps.name, name)
                                        .replace(protocol.caps.name.removePrefix("CrinEar Protocol "), name)
                                )
                            }
                            plan = Rejected(list)
                        }
                    } else {
                        val capsOverride = profile.capsOverride
                        var types = profile.types
                        // Allowed filter types are the profile's own types, plus the protocol's
                        // types only when the profile has no caps override.
                        if (capsOverride == null) {
                            types = types + protocol.caps.types
                        }
                        // Only enabled bands are checked, so a disabled band with an unsupported
                        // type never blocks the write.
                        val offending = bands.withIndex().filter { (_, value) ->
                            value.enabled && !types.contains(value.type)
                        }
                        val typeIssues = ArrayList<String>(offending.size)
                        for (value in offending) {
                            val index = value.index
                            val type: FilterType = value.value.type
                            val offered = types.sorted().joinToString()
                            // Band numbers are shown from 1; for example the band at index 2 is
                            // reported as "Band 3", followed by the sorted list of offered types.
                            typeIssues.add(
                                "Band " + (index + 1) + ": " + type + " is not offered for " + name + " (" +
                                    offered + ")"
                            )
                        }
                        // Any offending band turns a Ready plan into a Rejected one that lists
                        // every offending band, not just the first.
                        if (typeIssues.isNotEmpty()) {
                            plan = Rejected(typeIssues)
                        }
                    }
                }
                if (plan !is Rejected) {
                    if (plan is Ready) {
                        // The planned frame count becomes the progress total, and the holder
                        // created above now points at these Steps.
                        val plannedFrames = session.plannedFrames(plan)
                        steps.element = DacClient.Steps(plannedFrames, function)
                        UsbLog.line(
                            "write: " + target.caps.name + ": " + plan.bands.size +
                                " bands, preamp " + plan.preampDb + " dB"
                        )
                        val writeTask = GapComposerLambda0(session, plan, null, 14.toByte())
                        // The write task runs inside the port's guarded block, and its result is
                        // cast to WriteOutcome.
                        val outcome = session.port.guarded(writeTask) as WriteOutcome
                        transport.checkSession()
                        val readback = outcome.readback
                        val reason = outcome.reason
                        if (readback != null) {
                            val snapshot = readback as WalkPlaySnapshot
                            val elapsed = SystemClock.elapsedRealtime() - elapsedRealtime
                            val status = if (outcome.verified) "VERIFIED" else "MISMATCH"
                            val detail: String? = if (reason != null) ", ".plus(reason) else null
                            UsbLog.line("write: " + status + (detail ?: "") + ", " + elapsed + " ms")
                            val verified = outcome.verified
                            val notes = listOfNotNull(reason)
                            val state = EchoA(profile, snapshot)
                            val dacSnapshot = DacClient.familySnapshot(target, state, 0L)
                            return WriteResult(verified, notes, elapsed, 0L, dacSnapshot)
                        }
                        // Reached when the write produced no readback.
                        throw IllegalArgumentException("Required value was null.")
                    } else {
                        // Reached only if planning returned a plan that is neither Ready nor
                        // Rejected.
                        throw NoWhenBranchMatchedException()
                    }
                } else {
                    // All rejection issues are joined with "; " into a single exception message.
                    throw IllegalArgumentException(plan.issues.joinToString("; "))
                }
            }
            else -> {
                val config = sixth as FiioConfig?
                val client = fifth as DacClient
                val handle = fourth as DacHandle
                val target = third as DeviceTarget
                val report = second as ProbeReport
                val number = first as Int?
                val transport = argument as HidTransport
                // Without a config the probe talks to the device through the walk-play session;
                // with a config it uses the native session further below.
                if (config == null) {
                    val walkPlay = client.walkPlaySession(handle, transport, target).first
                    var i = 0
                    for (entry in ProbePlan.WALKPLAY_COMMANDS) {
                        val next = i + 1
                        val command = (entry as Number).toInt()
                        // A 100 ms pause separates consecutive commands; the first command is sent
                        // without waiting.
                        if (i > 0) {
                            Thread.sleep(100L)
                        }
                        transport.checkSession()
                        if (ProbePlan.WALKPLAY_COMMANDS.contains(command)) {
                            // The request is logged as 64 bytes of hex under the "walkplay"
                            // channel, together with the command in 0x%02x form.
                            val request = WalkPlay.report(128, command, 0)
                            val commandHex = String.format("0x%02x", command)
                            report.tx("walkplay", commandHex, UsbLog.hex(64, request))
                            val reply: ByteArray? = try {
                                // Only a frame that the profile's protocol accepts as the reply to
                                // this command is returned as the answer.
                                walkPlay.request(
                                    request,
                                    String.format("probe 0x%02x", command),
                                    { r: ByteArray -> walkPlay.profile.protocol.isReply(command, r) }
                                )
                            } catch (e: IOException) {
                                // a missing answer is recorded; other I/O failures abort the probe
                                val message = e.message
                                if (message == null || !message.startsWith("the DAC did not answer")) {
                                    throw e
                                }
                                null
                            }
                            // A reply is logged using its own length; a tolerated missing answer
                            // is recorded as no reply, and the probe continues with the next
                            // command.
                            if (reply != null) {
                                report.rx("walkplay", commandHex, UsbLog.hex(reply.size, reply))
                            } else {
                                report.noReply("walkplay", commandHex)
                            }
                            i = next
                            continue
                        }
                        // Aborts the whole probe with the command shown in hex.
                        throw IllegalArgumentException(String.format("Not a probe command: 0x%02x", command))
                    }
                    return Unit
                }
                val session = DacClient.nativeSession(target, handle, transport)
                // The integer is the pause passed to session.pause between commands; without it
                // the probe throws after the session is opened.
                if (number != null) {
                    val pause = number
                    val codec = session.codec()
                    val list = ProbePlan.FIIO_SEQUENCE
                    val size = list.size
                    var i = 0
                    var index = 0
                    var slotBefore: Int? = null
                    while (i < size) {
                        val entry = list[i]
                        i++
                        val nextIndex = index + 1
                        val command = (entry as Number).toInt()
                        // index counts commands already processed, so the pause is skipped only
                        // before the first command.
                        if (index > 0) {
                            session.pause(pause)
                        }
                        // Command 22 is accepted even when it is not listed among the allowed
                        // commands; any other unlisted command aborts the probe.
                        if (command != 22 && !ProbePlan.FIIO_COMMANDS.contains(command)) {
                            throw IllegalArgumentException(String.format("Not a probe command: 0x%02x", command))
                        }
                        // A forbidden command aborts the probe with "Failed requirement." instead
                        // of being skipped.
                        if (!ProbePlan.FIIO_FORBIDDEN.contains(command)) {
                            val frame: FiioFrame = codec.querySetting(command)
                            // The query frame must be read-only and must start with the byte value
                            // checked here; any other frame also aborts with "Failed requirement."
                            if (frame.effect == FiioEffect.READ_ONLY && (frame.bytes[0] as Number).toInt() == 187) {
                                val request = frame.payload()
                                val commandHex = String.format("0x%02x", command)
                                // Request and reply bytes are logged as two-digit hex joined with
                                // ", ".
                                report.tx("fiio", commandHex, request.joinToString(transform = { b: Byte -> "%02x".format(b) }))
                                var reply: ByteArray? = null
                                var replyText: String? = null
                                try {
                                    // Only a reply that settingReply can parse for this command is
                                    // accepted as the answer.
                                    val raw = session.request(
                                        request,
                                        { r: ByteArray -> runCatching { FiioCodec.settingReply(r, command, 0, false) }.isSuccess }
                                    )
                                    val parsed: Result<ByteArray?> = runCatching {
                                        FiioCodec.settingReply(raw, command, 0, false)
                                    }
                                    // When parsing still fails, the raw bytes are logged with a
                                    // "raw" prefix so the exchange remains visible.
                                    reply = parsed.getOrNull()
                                    if (reply != null) {
                                        replyText = reply.joinToString(transform = { b: Byte -> "%02x".format(b) })
                                    } else {
                                        replyText = "raw " + raw.joinToString(transform = { b: Byte -> "%02x".format(b) })
                                    }
                                    report.rx("fiio", commandHex, replyText)
                                    // command 22 reports the active slot; compare first and last reads
                                    if (command == 22 && reply != null && reply.size >= 7 &&
                                        (reply[5].toInt() and 0xff) >= 1
                                    ) {
                                        val slot = reply[6].toInt() and 0xff
                                        // slotBefore is set only when command 22 is the first
                                        // command processed. For example, before 2 and after 2
                                        // logs "(same)", while after 3 logs the difference
                                        // together with the earlier value.
                                        if (index == 0) {
                                            slotBefore = slot
                                            report.note("fiio", "slot before $slot")
                                        } else {
                                            report.note(
                                                "fiio",
                                                "slot after " + slot + (
                                                    if (slotBefore == null || slot != slotBefore)
                                                        " (differs from before " + slotBefore +
                                                            "; SnowSky slot registers go stale after queries)"
                                                    else " (same)"
                                                    )
                                            )
                                        }
                                    }
                                } catch (e: IOException) {
                                    // Only reply timeouts are recorded as no reply; any other I/O
                                    // error aborts the probe.
                                    if (!NativeSession.isReplyTimeout(e)) {
                                        throw e
                                    }
                                    report.noReply("fiio", commandHex)
                                }
                                index = nextIndex
                                continue
                            }
                            throw IllegalArgumentException("Failed requirement.")
                        }
                        throw IllegalArgumentException("Failed requirement.")
                    }
                    // Runs once after the whole sequence, so anything it throws replaces the Unit
                    // result.
                    transport.checkSession()
                    return Unit
                }
                throw IllegalArgumentException("Required value was null.")
            }
        }
    }
}
