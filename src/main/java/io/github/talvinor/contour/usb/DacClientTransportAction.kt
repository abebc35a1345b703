/*
 * Runs one write to a DAC over an HidTransport, chosen by classId. Case 0 writes a WalkPlay
 * setting and maps the verified readback to a SettingWriteOutcome, case 1 writes a FiiO setting
 * through the native session's cycle, and any other value renames a preset slot. Each case runs
 * its device exchange inside guarded and then calls checkSession before returning.
 */
package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.native_.SettingWriteOutcome
import io.github.talvinor.contour.core.native_.WriteOutcome
import io.github.talvinor.contour.core.native_.WalkPlaySession

import java.io.IOException

class DacClientTransportAction(
    val client: DacClient,
    val handle: DacHandle,
    val name: String,
    val slot: Int,
    val classId: Byte,
) : (Any?) -> Any? {

    /**
     * Takes its arguments in a different order and fixes classId to 2, which selects the rename
     * branch.
     */
    constructor(
        slot: Int, name: String, client: DacClient, handle: DacHandle
    ) : this(client, handle, name, slot, 2)

    override fun invoke(transport: Any?) = when (this.classId.toInt()) {
        0 -> run { // WalkPlay: in-app writable settings
            val transport = transport as HidTransport
            val target = handle.target
            val profile =
                target.walkplayProfile ?: error("No WalkPlay settings writer for ${target.caps.name}")
            // The setting must exist by id and have writeEnabled set, or IOException is thrown
            // before any session is opened.
            val setting =
                target.settings.firstOrNull { it.id == name }?.takeIf { it.writeEnabled }
                    ?: throw IOException("${target.caps.name}: \"$name\" is not written by the app")
            UsbLog.line("write: ${target.caps.name} ${setting.label} -> $slot")
            val session = WalkPlaySession(profile, WalkPlayPort(transport, handle))
            // isMic is true only when the setting id is exactly "mic".
            val outcome = session.port.guarded { session.commit(name, slot, isMic = name == "mic") } as WriteOutcome
            transport.checkSession()
            UsbLog.line("settings write: ${if (outcome.verified) "VERIFIED" else outcome.reason}")
            val readback = outcome.readback
            // A verified write wins over any readback, a readback without verification becomes
            // Mismatch with the value read, and no readback gives NoReply.
            when {
                outcome.verified -> SettingWriteOutcome.Verified
                readback != null -> SettingWriteOutcome.Mismatch(readback as Int)
                else -> SettingWriteOutcome.NoReply
            }
        }
        1 -> run { // FiiO: write one setting through the native session
            val transport = transport as HidTransport
            val target = handle.target
            var result: SettingWriteOutcome? = null
            // Needs both a fiio descriptor and at least one setting, or error throws
            // IllegalStateException.
            if (target.fiio != null && target.settings.isNotEmpty()) {
                val session = DacClient.nativeSession(target, handle, transport)
                result = session.guarded { session.cycle(name, slot, log = UsbLog::line) }
                transport.checkSession()
            } else {
                error("No settings writer for ${target.caps.name}")
            }
            result
        }
        else -> run { // Rename one preset slot through the native session
            val transport = transport as HidTransport
            UsbLog.line("native rename: slot $slot -> $name")
            val session = DacClient.nativeSession(handle.target, handle, transport)
            val result = session.guarded { session.renamePreset(name, slot) }
            transport.checkSession()
            result
        }
    }
}
