/*
 * Probes and finishes background work for the model, and its branches share no state beyond what
 * each receives. The three constructor slots are untyped, and [kind] decides how each is cast. A
 * profile write's outcome is applied to the model's dirty map, its error flag and its pending
 * delete callbacks. The DAC probe opens a USB connection, writes descriptors and control reads
 * into a ProbeReport, and closes the connection afterwards. Other kinds hand a document URI to the
 * resolver or run a caller's block on a HID transport.
 */
package io.github.talvinor.contour.model

import android.content.ContentResolver
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.net.Uri
import android.provider.DocumentsContract
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.core.UacDescriptor
import io.github.talvinor.contour.core.native_.ProbeReport
import io.github.talvinor.contour.usb.DacClient
import io.github.talvinor.contour.usb.HidTransport
import io.github.talvinor.contour.usb.UsbLog
import io.github.talvinor.contour.usb.openHidTransport
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Coroutine bodies selected by [kind]: finishing a profile write, deleting a document, probing a DAC's audio descriptors and running a
 * block on an open HID transport.
 * */
internal class AppModelWork(
    private val kind: Byte,
    private val failed: Any?,
    private val target: Any?,
    private val request: Any?
) {
    /**
     * Each branch casts failed, target and request to the types that kind expects, so a mismatched
     * combination throws ClassCastException. The result is Unit for kinds 0 and 3, a Result for
     * kind 2 and the operation's own value otherwise.
     */
    suspend fun run(): Any? {
        return when(kind.toInt()) {
            0 -> {
                val writeRequest = request as AppModel.WriteRequest
                val model = target as AppModel

                val pendingDeletes = model.pendingDeletes
                // When the shared flag reports failure, the dirty entries and pending deletes are
                // left as they are, so they stay queued.
                if((failed as Ref.BooleanRef).element) {
                    model.saveError = true
                } else {
                    // Only clear entries that were not changed again while the write was running.
                    writeRequest.changes.forEach { (id, profile) ->
                        if(model.dirty.containsKey(id) && model.dirty[id] == profile) model.dirty.remove(id)
                    }

                    model.saveError = false
                    // Each deleted id's callback is removed and invoked at most once, and ids
                    // without a callback are skipped. For example, with callbacks for a and b and
                    // deletedIds [a], only a's callback runs, b stays, and deleting remains true.
                    writeRequest.state.deletedIds.forEach { pendingDeletes.remove(it)?.invoke() }
                    model.deleting = pendingDeletes.isNotEmpty()
                }

                Unit
            }
            2 -> {
                val resolver = target as ContentResolver
                val uri = request as Uri

                // Any exception from the delete is captured in the returned Result rather than
                // thrown to the caller.
                runCatching { DocumentsContract.deleteDocument(resolver, uri) }
            }
            3 -> {
                val client = failed as DacClient
                val device = target as UsbDevice
                val report = request as ProbeReport

                // A null connection is recorded as an error and nothing is probed.
                val connection = client.manager.openDevice(device)
                if(connection == null) {
                    report.error("open", "openDevice failed (permission?)")
                } else {
                    try {
                        describeAudioControl(connection, report)
                    } finally {
                        // The connection is closed even if describing the descriptors throws.
                        connection.close()
                    }
                }

                Unit
            }
            else -> {
                val dacClient = failed as DacClient
                val device = target as UsbDevice
                // The cast is unchecked. use closes the transport whether the operation returns or
                // throws, and the operation's value becomes run's result.
                val operation = request as (HidTransport) -> Any?
                dacClient.manager.openHidTransport(device = device).use { operation(it) }
            }
        }
    }

    /**
     * Logs the raw descriptors, the parsed AudioControl interface with its units and playback
     * paths, and reads the mute and volume controls of every feature unit channel.
     * */
    private fun describeAudioControl(connection: UsbDeviceConnection, report: ProbeReport) {
        // Without raw descriptors the probe stops after one error note.
        val raw = connection.rawDescriptors
        if(raw == null) {
            report.error("descriptors", "no raw descriptors")

            return
        }

        report.note("uac", "raw descriptors ${raw.size} bytes")
        // Hex dump in 64-byte chunks.
        for(off in raw.indices step 64) {
            // minOf clips the last chunk. For 150 bytes, the offsets are 0, 64 and 128, and the
            // final chunk holds 22 bytes.
            val chunk = raw.copyOfRange(off, minOf(raw.size, off + 64))
            report.note("uac", "raw+%04x %s".format(off, UsbLog.hex(chunk.size, chunk)))
        }

        // A null parse result ends the probe after a note, so no controls are read.
        val ac = Proven.parse(raw) ?: run {
            report.note("uac", "no AudioControl interface")

            return
        }

        val uac2 = ac.uac2
        report.note(
            "uac",
            "AudioControl interface ${ac.interfaceNumber} bcdADC 0x%04x (${if(uac2) "UAC 2.0" else "UAC 1.0"})".format(
                ac.bcdAdc
            )
        )

        ac.units.forEach { unit ->
            report.note("uac", "unit ${UacDescriptor.AudioControl.describe(unit)}")
        }

        val paths = ac.playbackPaths()
        if(paths.isEmpty()) report.note("uac", "playback path: none found")

        paths.forEach { path ->
            report.note(
                "uac",
                "playback path ${path.joinToString(" -> ") { id -> ac.describeChannel(id) }}"
            )
        }

        // Note which feature units sit on a playback path, then read their controls.
        val playbackIds = ac.playbackFeatureUnits().map { it.id }.toSet()
        // Every feature unit gets a note, with its path taken from the playback id set built
        // above.
        ac.featureUnits.forEach { fu ->
            val playback = fu.id in playbackIds
            report.note(
                "uac",
                "FU 0x%02x is on the ${if(playback) "playback path" else "capture / other path"}".format(
                    fu.id
                )
            )

            // Requests: UAC 1 uses GET_CUR/MIN/MAX/RES (0x81..0x84), UAC 2 uses CUR (1) and RANGE (2).
            fu.channels.forEach { ch ->
                if(ch.mute != 0) {
                    // Mute is read only for channels whose mute field is nonzero. The request is 1
                    // under UAC 2 and 129 (0x81) under UAC 1.
                    requestControl(
                        connection, report, ac, fu.id, "mute", 1, ch.index,
                        if(uac2) 1 else 129, 1, controlUnpack(kind = 21)
                    )
                }

                // A zero volume field skips all volume reads for that channel, and the loop moves
                // on to the next one.
                if(ch.volume == 0) return@forEach

                requestControl(
                    connection, report, ac, fu.id, "vol-cur", 2, ch.index,
                    if(uac2) 1 else 129, 2, controlUnpack(kind = 22)
                )

                // UAC 2 fetches the range in one request, while UAC 1 needs three reads using 130,
                // 131 and 132.
                if(uac2) {
                    requestControl(
                        connection, report, ac, fu.id, "vol-range", 2, ch.index,
                        2, 26, controlUnpack(kind = 23)
                    )
                } else {
                    requestControl(
                        connection, report, ac, fu.id, "vol-min", 2, ch.index,
                        130, 2, controlUnpack(kind = 24)
                    )

                    requestControl(
                        connection, report, ac, fu.id, "vol-max", 2, ch.index,
                        131, 2, controlUnpack(kind = 25)
                    )

                    requestControl(
                        connection, report, ac, fu.id, "vol-res", 2, ch.index,
                        132, 2, controlUnpack(kind = 26)
                    )
                }
            }
        }
    }
}
