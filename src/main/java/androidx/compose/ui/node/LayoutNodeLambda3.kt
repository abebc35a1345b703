/*
 * Runs one of several small bodies chosen by classId, casting the single captured object to the
 * type that body needs and returning its result as Any?. Some bodies are one-step UI or view
 * actions. One makes a one-time copy of the profile folder and state file from the app's files
 * directory into external storage. Two read device state through session objects into snapshot
 * objects, sending requests in a fixed order and checking replies before parsing them. Any classId
 * without a body throws IllegalArgumentException.
 */
package androidx.compose.ui.node

import android.content.Context
import android.util.Log
import android.view.inputmethod.BaseInputConnection
import androidx.compose.ui.text.input.TextInputServiceAndroid
import io.github.talvinor.contour.core.native_.FamilySession
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.native_.KtMicroCatalog
import io.github.talvinor.contour.core.native_.KtMicroCodec
import io.github.talvinor.contour.core.native_.WalkPlaySession
import io.github.talvinor.contour.core.native_.WalkPlaySnapshot
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.ui.sheets.Sheet
import io.github.talvinor.contour.ui.tune.Param
import io.github.talvinor.contour.usb.HidTransport
import io.github.talvinor.contour.usb.UsbLog
import java.io.File
import java.io.IOException
import java.util.regex.Pattern

/** Merged zero-argument lambda; [classId] selects which body runs on [capture]. */
class LayoutNodeLambda3(
    @JvmField val capture: Any?,
    @JvmField val classId: Byte,
) : () -> Any? {
    override fun invoke(): Any? {
        // classId is widened with toInt so the branches compare plain ints; a capture of the wrong
        // type for its id fails with ClassCastException at the cast.
        return when (classId.toInt()) {
            0 -> {
                val node = capture as LayoutNode
                val layoutState = node.layoutDelegate
                val mpd = layoutState.measurePassDelegate
                // Both delegates get their child delegate flag set; the lookahead delegate is null
                // when the node has none, and it is then skipped.
                mpd.childDelegatesDirty = true
                val lpd = layoutState.lookaheadPassDelegate
                if (lpd != null) {
                    lpd.childDelegatesDirty = true
                }
                Unit
            }
            // Id 4 does nothing and returns Unit.
            4 -> Unit
            9 -> {
                val t = capture as TextInputServiceAndroid
                // Returns a new BaseInputConnection on the service's view, with fullEditor set to
                // false.
                BaseInputConnection(t.view, false)
            }
            13 -> {
                val ctx = capture as Context
                // getExternalFilesDir returns null when external storage is unavailable, and error
                // then throws IllegalStateException.
                val base = ctx.getExternalFilesDir(null) ?: error("No external backup directory")
                val dest = File(base, "backup/2026-09-25-before-v1")
                val destParent = requireNotNull(dest.parentFile)
                // Canonical paths require dest to sit exactly two levels under base, with no
                // symlink renaming its last part; any mismatch makes check throw.
                check(destParent.canonicalFile.parentFile == base.canonicalFile && dest.canonicalFile.parentFile == destParent.canonicalFile && dest.canonicalFile.name == dest.name) { "Unsafe backup path" }
                // An existing destination is treated as done: it must be a directory, and nothing
                // is copied.
                if (dest.exists()) {
                    check(dest.isDirectory) { "Backup destination is not a directory" }
                } else {
                    val filesDir = ctx.filesDir
                    val parent = requireNotNull(dest.parentFile)
                    // Files are copied into a hidden temp sibling first, so a failed run leaves no
                    // partial folder under the final name.
                    val temp = File(parent, ".${dest.name}.tmp")
                    check(temp.canonicalFile.parentFile == parent.canonicalFile && temp.canonicalFile.name == temp.name) { "Unsafe temporary backup path" }
                    check(parent.isDirectory || parent.mkdirs()) { "Cannot create backup directory" }
                    // A temp folder left by an earlier failed run is deleted before reuse.
                    if (temp.exists()) {
                        check(temp.deleteRecursively()) { "Cannot clear incomplete backup" }
                    }
                    check(File(temp, "profiles").mkdirs()) { "Cannot create backup profiles directory" }
                    // listFiles returns null for an unreadable directory, which aborts the backup.
                    check(filesDir.isDirectory && filesDir.listFiles() != null) { "Cannot read source library" }
                    val sourceProfiles = File(filesDir, "profiles")
                    val sourceState = File(filesDir, "state.json")
                    check(!sourceProfiles.exists() || sourceProfiles.canonicalFile.parentFile == filesDir.canonicalFile) { "Unsafe source profiles directory" }
                    // A state file without a profiles folder is rejected; having neither is
                    // allowed and produces an empty backup.
                    check(sourceProfiles.exists() || !sourceState.exists()) { "Source profiles directory missing" }
                    var copied = 0
                    // Only names ending in .json are copied; other entries are skipped without
                    // error.
                    for (source in if (sourceProfiles.exists()) sourceProfiles.listFiles() ?: error("Cannot list source profiles") else emptyArray()) {
                        if (source.name.endsWith(".json")) {
                            val profileId = source.name.removeSuffix(".json")
                            // The id must be 1 to 64 letters, digits, underscores or hyphens:
                            // a_b-1.json passes, while a.b.json fails because the id a.b keeps a
                            // dot.
                            check(Pattern.compile("[A-Za-z0-9_-]{1,64}").matcher(profileId).matches() && source.canonicalFile.parentFile == sourceProfiles.canonicalFile) { "Unsafe source profile path" }
                            check(source.isFile) { "Unreadable source profile ${source.name}" }
                            // copyTo is called without overwrite, so it throws if the target
                            // already exists.
                            source.copyTo(File(temp, "profiles/${source.name}"))
                            // copied only feeds the log line; two profiles plus state.json give 3.
                            copied++
                        }
                    }
                    check(!sourceState.exists() || (sourceState.canonicalFile.parentFile == filesDir.canonicalFile && sourceState.isFile)) { "Unreadable or unsafe source state" }
                    if (sourceState.isFile) {
                        sourceState.copyTo(File(temp, "state.json"))
                        copied++
                    }
                    // renameTo reports failure as false, which check turns into
                    // IllegalStateException, leaving the temp folder in place.
                    check(temp.renameTo(dest)) { "Cannot finalize backup ${dest.name}" }
                    Log.i("ContourBackup", "backup 2026-09-25-before-v1: $copied files")
                }
                Unit
            }
            14 -> (capture as DeviceProtocol).data.caps()
            15 -> {
                val t = capture as FamilySession
                val model = t.model as KtMicroCatalog.Model
                val profile = t.port.deviceKey
                // Each read query frame is sent through the session, and the replies are kept in
                // query order for the snapshot.
                val queries = KtMicroCodec.readQueries(model).map { frame -> t.reply(frame, KtMicroCodec.READ) }
                val snapshot = KtMicroCodec.snapshot(model, profile, queries)
                // Register 36 is read again and must equal the snapshot's value. single throws
                // unless exactly one register 36 entry exists, and a different value fails the
                // require.
                val enable = KtMicroCodec.parseRegister(t.reply(KtMicroCodec.readRegister(36), KtMicroCodec.READ), profile, 36, KtMicroCodec.READ)
                require(enable == snapshot.registers.single { it.register == 36 }) { "KT EQ enable changed during read" }
                // The register 1 read is optional: an IOException or IllegalArgumentException
                // calls guard on the port and leaves gain null instead of failing the whole read.
                val gain = try {
                    t.reply(KtMicroCodec.readRegister(1), KtMicroCodec.READ)
                } catch (e: IOException) {
                    t.port.guard()
                    null
                } catch (e: IllegalArgumentException) {
                    t.port.guard()
                    null
                }
                // The snapshot is rebuilt with the extra reply appended when present; a null
                // digitalGain is logged, but the snapshot is still returned.
                val full = KtMicroCodec.snapshot(model, profile, queries + listOfNotNull(gain))
                if (full.digitalGain == null) UsbLog.line("KT channel layout unknown: no valid 0x01 reply; digital DAC gain unknown.")
                full
            }
            16 -> {
                val session = capture as WalkPlaySession
                val profile = session.profile
                // For the MICRO protocol, replies are used once the request's predicate accepts
                // them, without the extra checks that other protocols run.
                val microfire = profile.protocol == DeviceProtocol.MICRO
                // Each request passes a label and a predicate that picks the reply frame for its
                // command, here 0x0C.
                val versionFrame = session.request(WalkPlay.report(0x80, 0x0C, 0), "version") { x: ByteArray -> profile.protocol.isReply(0x0C, x) }
                val version = if (microfire) WalkPlay.parseVersion(versionFrame) else {
                    require(profile.protocol.isReply(0x0C, versionFrame)) { "Invalid version reply" }
                    WalkPlay.parseVersion(versionFrame).also {
                        // The version must be non-empty and made only of printable ASCII, from
                        // space through tilde.
                        require(it.isNotEmpty() && it.all { char -> char >= ' ' && char < '\u007f' }) { "Invalid firmware version" }
                    }
                }
                val slotFrame = session.request(WalkPlay.report(0x80, 0x09, 0), "slot") { x: ByteArray -> profile.protocol.isReply(0x09, x) }
                val slotByte = if (microfire) slotFrame[0x24] else {
                    require(profile.protocol.isBandReply(0, slotFrame)) { "Invalid bulk slot reply" }
                    // parseBand is called here but its result is unused; the slot is then read as
                    // a raw byte.
                    profile.protocol.parseBand(0, slotFrame)
                    slotFrame[0x24]
                }
                // Masking makes the byte unsigned, so 0xFF becomes 255 rather than -1.
                val activeSlot = slotByte.toInt() and 0xff
                // One request is sent per band, in index order; with bands = 10, that is indices 0
                // to 9.
                val bands = (0 until profile.bands).map { index ->
                    val head = WalkPlay.report(0x80, 0x09, 0, 0, index, 0)
                    val frame = try { session.request(head, "band $index") { x: ByteArray -> profile.protocol.isBandReply(index, x) } } catch (error: IOException) {
                        // Only TRN devices retry, and only when the message starts with the
                        // no-answer text; if the single retry fails, its exception propagates.
                        if (profile.protocol != DeviceProtocol.TRN || error.message?.startsWith("the DAC did not answer") != true) throw error
                        UsbLog.line("band $index missing: asked once more")
                        session.request(WalkPlay.report(0x80, 0x09, 0, 0, index, 0), "band $index") { x: ByteArray -> profile.protocol.isBandReply(index, x) }
                    }
                    profile.protocol.parseBand(index, frame)
                }
                val preampFrame = session.request(WalkPlay.report(0x80, 0x03, 0), "preamp") { x: ByteArray -> profile.protocol.isReply(0x03, x) }
                val preamp = if (microfire) preampFrame[0x05] else {
                    require(profile.protocol.isReply(0x03, preampFrame)) { "Invalid preamp reply" }
                    // Non-MICRO replies must carry 2 and 0 at offsets 3 and 4 before offset 5 is
                    // read.
                    require(preampFrame[3] == 2.toByte() && preampFrame[4] == 0.toByte()) { "Invalid preamp header" }
                    preampFrame[0x05]
                }
                // activeSlot is unsigned, from 0 to 255, but preamp keeps its sign, so a 0xF6 byte
                // becomes -10.
                WalkPlaySnapshot(activeSlot, preamp.toInt(), version, bands)
            }
            17 -> (capture as DacEditor).model.loading
            18 -> {
                val a = capture as TuneActions
                val param = Param.PREAMP
                val sheetState = a.sheetDelegate
                // The sheet state is set to the preamp sheet inside the block handed to leaveAb.
                a.sender.leaveAb { sheetState.value = Sheet.Value(param) }
                Unit
            }
            19 -> {
                (capture as HidTransport).checkSession()
                Unit
            }
            // Ids 20 and 21 return iterators over an array or iterable capture, and id 22 returns
            // the capture unchanged.
            20 -> (capture as Array<*>).iterator()
            21 -> (capture as Iterable<*>).iterator()
            22 -> capture
            // The other kinds copied library internals that no job reaches.
            else -> throw IllegalArgumentException("No body for kind $classId")
        }
    }
}
