/*
 * Holds three actions behind one one-argument function, chosen by classId. Cases 0 and 1 read a
 * DAC's state as a backup before a reset, running the read inside guarded and then calling
 * checkSession on the HidTransport before returning the backup. Any other classId lays out two
 * Placeables in a placement scope, pinning one to the top and the other to the bottom.
 */
package io.github.talvinor.contour.usb

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.Placeable.PlacementScope
import androidx.compose.ui.unit.Constraints

import io.github.talvinor.contour.core.native_.FiioReset
import io.github.talvinor.contour.core.native_.WalkPlaySession

class DacClientResetAction(
    val first: Any?,
    val second: Any?,
    val value: Long,
    val classId: Byte,
) : (Any?) -> Any? {

    override fun invoke(scope: Any?): Any? =
        when (this.classId.toInt()) {
            0 -> { // WalkPlay: read a backup before a reset
                val client = this.first as DacClient
                val handle = this.second as DacHandle
                val transport = scope as HidTransport
                val target = handle.target
                val profile = client.resettable(target)
                UsbLog.line("reset: reading ${target.caps.name} (bands, preamp, settings)")
                val session = WalkPlaySession(profile, WalkPlayPort(transport, handle))
                // value is passed through to resetBackup, and the backup it yields is the result
                // of this action.
                val backup = session.port.guarded { session.resetBackup(this.value) }
                // This runs after the guarded read, so the backup is returned only if this check
                // returns without throwing.
                transport.checkSession()
                backup
            }
            1 -> { // FiiO: read a backup before a reset
                val client = this.first as DacClient
                val handle = this.second as DacHandle
                val transport = scope as HidTransport
                val target = handle.target
                val backup =
                    if (FiioReset.inApp(target.fiio)) {
                        UsbLog.line("reset: reading ${target.caps.name} (USER slots, names, settings)")
                        val session = DacClient.nativeSession(target, handle, transport)
                        val otherSession = session.guarded { session.snapshotForReset(UsbLog::line, this.value) }
                        transport.checkSession()
                        otherSession
                    } else {
                        error("${target.caps.name}: reset is not done in the app")
                    }
                backup
            }
            else -> {
                val placeable = this.first as Placeable
                val lowerPlaceable = this.second as Placeable
                val placementScope = scope as PlacementScope
                with(placementScope) {
                    placeable.place(0, 0)
                    // value holds packed Constraints, and the lower placeable's y is maxHeight
                    // minus its height: with maxHeight 800 and height 120 it is placed at y 680,
                    // flush with the bottom.
                    lowerPlaceable.place(0, Constraints(this@DacClientResetAction.value).maxHeight - lowerPlaceable.height)
                }
                Unit
            }
        }
}
