/*
 * Runs one of four no-argument actions picked by kind: kind 0 passes value to a selection
 * callback, kind 1 writes a device name and reads it back, kind 2 plays a temporary band sequence,
 * and any other kind gives haptic feedback and stores value in a Compose state. target and extra
 * are cast only inside the chosen branch, so pairing a kind with the wrong payload fails when the
 * action is invoked.
 */
package io.github.talvinor.contour.ui.sheets

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.native_.NativeSession
import io.github.talvinor.contour.core.native_.WalkPlaySession
import io.github.talvinor.contour.ui.kit.Haptics
import java.io.IOException

class AppSheetsLambda2(
    val kind: Byte,
    val value: Int,
    val target: Any?,
    val extra: Any?,
) : Function0<Any?> {
    /**
     * Builds the kind 2 action, with the session as target and the band list as extra.
     */
    constructor(session: WalkPlaySession, list: ArrayList<Band>, value: Int) : this(2, value, session, list)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (kind.toInt()) {
            0 -> {
                val onSelect = target as (Int) -> Unit
                val onDone = extra as () -> Unit
                onSelect(value)
                onDone()
                return Unit
            }
            1 -> {
                val session = target as NativeSession
                val name = extra as String
                val codec = session.codec()
                val frame = codec.writeName(name, value)
                // Both the probe reads and the read-backs use this limit: up to 8 tries each, with
                // a 400 ms pause between tries. That gives at most 7 pauses, or 2.8 s, per phase.
                val attempts = 8
                // Wait until the device answers a name read, then write the name and read it back.
                var lastError: IOException? = null
                for (attempt in 0 until attempts) {
                    try {
                        session.readName(codec, value)
                    } catch (e: IOException) {
                        lastError = e
                        // Only reply timeouts are retried, and any other IOException ends the
                        // action at once.
                        if (!NativeSession.isReplyTimeout(e)) {
                            throw e
                        }
                        if (attempt < attempts - 1) {
                            session.pause(400)
                        }
                        continue
                    }
                    // Reached only after a probe read succeeds. The inner loop then either returns
                    // or throws, so the frame is written once.
                    session.writeAndConsumeEcho(frame, false)
                    var readError: IOException? = null
                    for (readAttempt in 0 until attempts) {
                        try {
                            return session.readName(codec, value)
                        } catch (e: IOException) {
                            readError = e
                            if (!NativeSession.isReplyTimeout(e)) {
                                throw e
                            }
                            if (readAttempt < attempts - 1) {
                                session.pause(400)
                            }
                        }
                    }
                    throw readError ?: IllegalStateException("Required value was null.")
                }
                // Reached only when all 8 probe reads timed out, and the last timeout is rethrown.
                throw lastError ?: IllegalStateException("Required value was null.")
            }
            2 -> {
                val session = target as WalkPlaySession
                val list = extra as ArrayList<Band>
                val profile = session.profile
                // Only MICRO devices run the sequence: each step's report is sent, then the port
                // pauses for that step's delay before the next one. Any other device gets an error
                // naming the profile with a fixed prefix removed.
                if (profile.protocol == DeviceProtocol.MICRO) {
                    for (step in WalkPlay.temporaryBandSequence(value, list)) {
                        session.send(step.report)
                        session.port.pause(step.delayAfterMs)
                    }
                } else {
                    throw IllegalStateException(
                        "A/B unavailable on the ${profile.name.removePrefix("CrinEar ")}: RAM-only writes are not verified"
                    )
                }
                return Unit
            }
            else -> {
                val haptics = target as Haptics
                val state = extra as MutableState<Int>
                // The press time is stored on haptics before the feedback call and the state
                // update.
                haptics.last = SystemClock.uptimeMillis()
                haptics.feedback(0)
                state.value = value
                return Unit
            }
        }
    }
}
