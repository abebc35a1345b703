/*
 * Bundles three untyped values with a kind code and runs one action when invoked. Each branch of
 * invoke casts first, second and third to the types it needs, so the creator must pass them in the
 * order and types that branch reads, or a ClassCastException follows. The heavier branches drive a
 * DAC: they write an eight-band EQ with pre-gain and check the read-back, write a device plan to
 * the slot the DAC reports, or restore slots and settings saved before a factory reset. The other
 * branches are UI actions: they open a confirm prompt, launch a link or share intent, rename a
 * profile or name its export file, and start or leave A/B bypass.
 */
package androidx.compose.runtime

import android.content.Context
import android.content.Intent
import android.net.Uri
import io.github.talvinor.contour.core.native_.FamilySession
import io.github.talvinor.contour.core.ApoText
import io.github.talvinor.contour.core.DacImport
import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.core.native_.FiioReset
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.core.native_.FiioResetComparator
import io.github.talvinor.contour.core.native_.FiioRestoreResult
import io.github.talvinor.contour.core.native_.MoondropCatalog
import io.github.talvinor.contour.core.native_.MoondropCodec
import io.github.talvinor.contour.core.native_.NativeSession
import io.github.talvinor.contour.core.native_.NativeWriteResult
import io.github.talvinor.contour.core.native_.SettingWriteOutcome
import io.github.talvinor.contour.core.native_.WalkPlaySession
import io.github.talvinor.contour.core.native_.WriteOutcome
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.AppModelLambda0
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link
import io.github.talvinor.contour.usb.ResetUi
import io.github.talvinor.contour.usb.UsbLog
import java.io.IOException
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Holds no state beyond its four constructor values, so one instance can be invoked more than
 * once. Kinds 12 to 25 each have their own branch, and any other kind runs the leave-A/B branch at
 * the end.
 */
@Suppress("UNCHECKED_CAST")
class GapComposerLambda0(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Byte,
) : () -> Any? {

    // Writes the saved slots and settings back to the DAC after a factory reset, then returns to the saved slot
    private fun restoreFactoryResetBackup(): FiioRestoreResult {
        // The restore expects first to be the session, second the backup and third a line logger,
        // which gets one line per slot attempt.
        val session = first as NativeSession
        val backup = second as FiioResetBackup
        val log = third as (String) -> Unit
        val codec = session.codec()
        val config = codec.config
        // A config that FiioReset.offered rejects makes the method throw IllegalArgumentException
        // naming the product, before anything is read or written.
        if (FiioReset.offered(config)) {
            val problems = backup.problems(config)
            val userSlots = config.userSlots
            val slotLabels = config.slotLabels
            // Any problem the backup reports against this config stops the restore before any
            // write, with the problems joined by semicolons in the exception message.
            if (problems.isEmpty()) {
                val results = ArrayList<String>()
                // allRestored turns false on the first slot or setting that is not restored or
                // unchanged. sessionEnded turns true on the first IOException, and after that
                // every remaining item is reported as not restored without touching the DAC.
                var allRestored = true
                var sessionEnded = false
                // Slots are restored in the order FiioResetComparator gives, not in backup order.
                for (slotBackup in backup.slots.sortedWith(FiioResetComparator(15.toByte()))) {
                    val slot = slotBackup.slot
                    val label = slotLabels[slot] ?: "slot $slot"
                    if (sessionEnded) {
                        results.add("$label: not restored (the DAC session ended)")
                    } else {
                        try {
                            // importExact rebuilds the EQ from the saved snapshot. An
                            // IllegalArgumentException from it is caught below and fails only this
                            // slot.
                            val eq = codec.importExact(slotBackup.snapshot)
                            // The profile exists only for this write: its id is "restore-" plus
                            // the slot, e.g. restore-2, its name is empty when the backup had
                            // none, and both long fields are 0.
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
                            // The write goes through session.guarded with an AppModelLambda0 built
                            // from the session, profile and slot, and must return a
                            // NativeWriteResult. Its verified flag alone decides success, and its
                            // reason is added either way.
                            val result = session.guarded(
                                AppModelLambda0(session, profile, null, slot, 7)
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
                            // Only a verified write skips clearing allRestored at the end of the
                            // loop body; an unverified one falls through to it.
                            if (verified) {
                                continue
                            }
                        } catch (e: IOException) {
                            results.add("$label: NOT restored: ${e.message}")
                            allRestored = false
                            // An IOException fails this slot and sets sessionEnded, which stops
                            // all later slot writes, setting writes and the final slot switch.
                            sessionEnded = true
                            continue
                        } catch (e: IllegalArgumentException) {
                            // An argument error fails only this slot; the loop goes on with the
                            // next one after clearing allRestored.
                            results.add("$label: NOT restored: ${e.message}")
                        }
                    }
                    // Reached for slots skipped after the session ended, for unverified writes and
                    // for argument errors.
                    allRestored = false
                }
                // Saved settings are matched to the connected target's settings by id. A saved id
                // the target does not list is skipped with no report line and does not clear
                // allRestored.
                val settingsById = session.target.settings.associateBy { it.id }
                for (entry in backup.settings.entries.sortedWith(FiioResetComparator(16.toByte()))) {
                    val key = entry.key
                    // Saved values may be any Number and are narrowed with toInt, so a saved 2.9
                    // is compared and written as 2.
                    val saved = (entry.value as Number).toInt()
                    val setting = settingsById[key] ?: continue
                    val label = setting.label
                    if (sessionEnded) {
                        results.add("$label: not restored (the DAC session ended)")
                    } else {
                        // Checked only while the session is live: an unwritable setting is then
                        // skipped silently, but once the session has ended it is still listed as
                        // not restored.
                        if (!setting.writeEnabled) {
                            continue
                        }
                        try {
                            val current = session.readValue(codec, setting, log)
                            // Reading first avoids a write when the DAC already holds the saved
                            // value. A null read counts as unknown and leads to a write.
                            if (current != null && current == saved) {
                                results.add("$label: unchanged")
                                continue
                            }
                            // Verified counts as restored. Mismatch reports both the value read
                            // back and the saved value, and NoReply is reported as a failure. Both
                            // of these fall through and clear allRestored.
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
                    allRestored = false
                }
                val activeSlot = backup.activeSlot
                // The DAC is switched back only when the session is live and the saved slot is a
                // user slot. A saved slot outside the user slots only adds advice to pick it on
                // the DAC, and a null saved slot adds nothing.
                if (!sessionEnded && activeSlot != null && userSlots.contains(activeSlot)) {
                    try {
                        // The switch result is taken as the slot the DAC reports. A different
                        // slot, or an IOException here, only adds a report line and leaves
                        // allRestored as it was.
                        val reported = (session.guarded(
                            { session.switchSlot(activeSlot) }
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
                // Carries every report line in processing order, plus whether all processed items
                // succeeded.
                return FiioRestoreResult(results, allRestored)
            }
            throw IllegalArgumentException("Backup incomplete: " + problems.joinToString("; "))
        }
        throw IllegalArgumentException(config.productName + " has no factory reset in Contour")
    }

    override fun invoke(): Any? {
        when (kind.toInt()) {
            12 -> {
                // Branch 12 takes the family session, a list of band writes and a pre-gain in dB,
                // and the session's model must be a MoondropCatalog.Model.
                val repo = first as FamilySession
                val list = second as ArrayList<*>
                val preampDb = third as Double
                val io = repo.io
                val model = repo.model as MoondropCatalog.Model
                val size = list.size
                val writableIndexes = model.writableIndexes
                // More than eight bands are refused before any I/O; a shorter list is padded
                // below.
                if (size > 8) {
                    throw IllegalArgumentException("${list.size} bands; DAWN PRO2 has 8")
                }
                val bands = ArrayList<MoondropCodec.BandWrite>(8)
                // Each of the eight positions gets the listed band or a neutral one. For example,
                // a three-band list keeps bands 0 to 2 and fills 3 to 7 with neutral bands. A band
                // whose index differs from its position aborts the write.
                for (position in 0 until 8) {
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
                // Called once with a gain of 0 before anything is read or sent, and its result is
                // discarded. An exception from encoding stops the branch before any I/O.
                MoondropCodec.writeSteps(model, bands, preampDb, 0)
                // This read (argument false) is cached in lastRead and supplies the active EQ
                // index and the global gain used to build the real steps.
                val snapshot = repo.read(false)
                repo.lastRead = snapshot
                val activeIndex = snapshot.activeIndex
                // Only a writable EQ index allows the write. Otherwise IllegalStateException lists
                // the writable indexes in ascending order, and nothing is sent.
                if (writableIndexes.contains(activeIndex.toInt())) {
                    val steps = MoondropCodec.writeSteps(model, bands, preampDb, snapshot.globalGain.rawQ8)
                    // Every payload must pass the check before the first one is sent, so a failing
                    // step stops the write before anything reaches the DAC.
                    for (step in steps) {
                        MoondropCodec.requireSendable(step.payload)
                    }
                    for (step in steps) {
                        io.send(step.payload)
                        io.pause(step.delayAfterMs)
                    }
                    // The read after the write (argument true) is compared with the bands sent,
                    // and the EQ index before and after is logged.
                    val snapshot1 = repo.read(true)
                    val activeIndex1 = snapshot1.activeIndex
                    UsbLog.line("Moondrop write: EQ index found $activeIndex, after the write $activeIndex1")
                    val mismatches = ArrayList(MoondropCodec.matches(bands, activeIndex1.toInt(), snapshot1.bands))
                    // The expected pre-gain is in Q8: dB times 256, rounded with WalkPlay.jsRound.
                    // For example, -3.5 dB gives -896.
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
                    // The EQ index change is appended only when something mismatched.
                    if (mismatches.isNotEmpty()) {
                        mismatches.add("EQ index $activeIndex -> $activeIndex1")
                    }
                    // Mismatches come first and the pre-gain note last, joined by semicolons. An
                    // empty message becomes null, and success means no mismatches.
                    val message = (mismatches + listOfNotNull(preGainNote)).joinToString("; ")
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
                // Branch 14 writes a DevicePlan.Ready through a WalkPlaySession. Third may give a
                // slot that replaces the one read from the DAC.
                val slotOverride = third as Int?
                val encoded = runCatching { profile.protocol.writeSequence(ready, 0) }.getOrNull()
                // The plan is first encoded for slot 0 only to test that it encodes. Any exception
                // leaves encoded null, and the branch throws IllegalStateException with no I/O.
                if (encoded != null) {
                    val protocol = profile.protocol
                    var slot: Int
                    // For experimental protocols, the plan must hold exactly caps.bands bands,
                    // each at its own index (e.g. 0, 1, 2 for three bands), and the slot comes
                    // from a full read.
                    if (protocol.experimental) {
                        val bands = ready.bands
                        if (bands.size != protocol.caps.bands) {
                            throw IllegalArgumentException("Plan does not cover every ${profile.name} slot")
                        }
                        for (index in bands.indices) {
                            if (bands[index].index != index) {
                                throw IllegalArgumentException("Plan does not cover every ${profile.name} slot")
                            }
                        }
                        slot = session.read().slot
                    } else {
                        // Otherwise a version request is sent and its reply is not used. The slot
                        // is the unsigned value of a fixed byte in the slot reply.
                        session.request(WalkPlay.report(128, 12, 0), "version") { x: ByteArray -> profile.protocol.isReply(0x0C, x) }
                        slot = session.request(
                            WalkPlay.report(128, 9, 0),
                            "slot",
                            { x: ByteArray -> profile.protocol.isReply(0x09, x) },
                        )[36].toInt() and 0xff
                    }
                    // An override replaces the slot after the DAC has already been asked for it.
                    if (slotOverride != null) {
                        slot = slotOverride
                    }
                    // lastSlot records the target slot before any step is sent.
                    session.lastSlot = slot
                    // The steps are encoded again for the real slot and sent in order, with each
                    // step's pause on the session's port.
                    val steps = protocol.writeSequence(ready, slot)
                    for (step in steps) {
                        session.send(step.report)
                        session.port.pause(step.delayAfterMs)
                    }
                    val snapshot = session.read()
                    // A read after the write is compared with the plan for that slot. Success
                    // means no mismatches, and an empty message becomes null.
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
                // Branch 15 writes nothing itself: it stores the question and the confirm
                // reference as a Pair in the state. For experimental protocols the band count in
                // the text comes from caps; otherwise it is eight.
                val question = if (controller.protocol.experimental) {
                    "Write the flat EQ (" + controller.protocol.caps.bands +
                        " x 0 dB, preamp 0) to the DAC and save it to its flash?"
                } else {
                    "Write the factory flat EQ (8 x 0 dB, preamp 0) to the DAC and save it to its flash?"
                }
                state.value = Pair(question, confirm)
                return Unit
            }
            16 -> {
                // Branch 16 opens the URL with a VIEW intent and then calls first, whether or not
                // an activity started.
                val function = first as () -> Any?
                val context = second as Context
                val url = third as String
                try {
                    context.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)).addFlags(268435456))
                } catch (e: Throwable) {
                    // No app could open the link; the dialog closes anyway
                }
                function.invoke()
                return Unit
            }
            17 -> {
                val controller = first as DeviceController
                val function = second as (Any?) -> Any?
                val deviceName = third as String
                // Branch 17 sends a plain-text notice through the callback when reset is disabled.
                // Otherwise it moves the UI to Confirm only if the link is connected, the reset UI
                // is idle and no reset is running, and does nothing in any other state.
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
                function.invoke()
                return Unit
            }
            21 -> {
                val model = first as AppModel
                val profileId = second as String
                val name = third as String
                // Branch 21 renames by copying the profile with the new name through update, and
                // the name is neither trimmed nor checked.
                model.update(profileId) { it.copy(name = name) }
                return Unit
            }
            22 -> {
                val model = first as AppModel
                val profileId = second as String
                val context = third as Context
                val profile = model.byId(profileId)
                if (profile != null) {
                    // Branch 22 shares the profile as plain text in ApoText form. An unknown id or
                    // a formatting exception shares nothing, and the subject and chooser title are
                    // the profile name.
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
                // Branch 23 passes the id and a suggested export file name to the callback, and an
                // unknown id calls nothing.
                if (profile != null) {
                    val name = profile.name
                    // Replaces characters that file names cannot hold, then collapses whitespace
                    val cleaned = Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]").replace(name, " ")
                    val trimmed = cleaned.trim()
                    val collapsed = Regex("\\s+").replace(trimmed, " ")
                    // "My: EQ" becomes "My EQ Filters.txt", because the colon turns into a space
                    // and the double space collapses. A name that cleans to nothing, e.g. "///",
                    // gives "Profile Filters.txt".
                    function.invoke(profileId, (if (collapsed.isEmpty()) "Profile" else collapsed) + " Filters.txt")
                }
                return Unit
            }
            24 -> {
                val haptics = first as Haptics
                val sender = second as Sender
                val profile = third as Profile
                // Branch 24 always gives haptic feedback. It starts A/B bypass only when the
                // sender is in the foreground, not busy, and allows A/B for this profile.
                haptics.step()
                if (sender.foreground && !sender.busy && sender.canAb(profile)) {
                    // The A/B fields are set before the job exists: the target profile id, a
                    // cleared failed id and the busy flag.
                    sender.abProfileId = profile.id
                    sender.failedId = null
                    sender.abBusy = true
                    val abScope = sender.abScope
                    val block: suspend CoroutineScope.() -> Unit = { sender.bypass(profile) }
                    // The job is created lazily, so abJob holds it before bypass starts running.
                    val coroutine = abScope.launch(
                        start = CoroutineStart.LAZY,
                        block = block,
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
                // Branch 25 calls first, then passes the state's current value, which must be a
                // String, to second.
                function.invoke()
                function1.invoke(state.value as String)
                return Unit
            }
            else -> {
                val profile = first as Profile?
                val sender = second as Sender
                val model = third as AppModel
                // Any other kind leaves A/B only for a non-null profile, and only while the device
                // is not bypassed and the sender is not busy.
                if (profile != null && !sender.device.abBypassed && !sender.busy) {
                    sender.leaveAb { }
                }
                return Unit
            }
        }
    }
}
