package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import io.github.talvinor.contour.core.Preamp
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.LiftGuard
import io.github.talvinor.contour.ui.kit.detectHorizontalDragWithEnds
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.pow

/**
 * Horizontal drag on the PREAMP tile.
 * The gain grows with drag speed, the value is clamped to the protocol's preamp range (less any
 * shelf offset), hitting a limit buzzes once, and every whole-dB crossing ticks. [LiftGuard]
 * keeps the ticks quiet while a lifting finger settles.
 */
internal class PreampDragHandler(
    private val prof: MutableState<Profile>,
    private val model: AppModel,
    private val haptics: Haptics,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val guard = LiftGuard(density, "PREAMP")
        // Kept unsnapped so drags smaller than one preamp step still add up. Only the floored
        // value is applied to the model.
        var anchor = 0.0       // the cursor's TRUE invisible position, on the dB axis
        var lastLimit = false  // at the head-room ceiling / attenuation floor
        var smoothedSpeed = 0f
        var lastSnapped = 0.0  // last applied value, for crossing detection
        // Makes commitEdit run once per cancel and ignores later drag events until the next drag
        // start.
        var cancelled = false
        // At 0.25 dp/ms or slower, one dp moves 0.02 dB (50 dp per dB). At 1.8 dp/ms or faster, it
        // moves 0.08 dB (12.5 dp per dB).
        detectHorizontalDragWithEnds(
            onDragStart = {
                val cur = prof.value.preampDb ?: return@detectHorizontalDragWithEnds
                anchor = cur
                smoothedSpeed = 0f
                lastSnapped = cur
                cancelled = false
            },
            onCancel = {
                if (cancelled) return@detectHorizontalDragWithEnds
                cancelled = true
                model.commitEdit()
            },
            onHorizontalDrag = { change, dx ->
                change.consume()
                if (cancelled) return@detectHorizontalDragWithEnds
                val uptimeMs = change.uptimeMillis
                val base = prof.value.preampDb ?: return@detectHorizontalDragWithEnds
                // Effective range: the protocol's preamp limits, less the shelf offset from its rules.
                val shelfCut = model.protocol.preampRules?.shelfOffset(prof.value.bands) ?: 0.0
                val headroomMax = model.protocol.preampMax - shelfCut
                val headroomMin = model.protocol.preampMin - shelfCut
                val dtMs = (uptimeMs - change.previousUptimeMillis).coerceAtLeast(1L)
                smoothedSpeed = 0.6f * smoothedSpeed +
                    0.4f * (abs(dx) / density / dtMs)
                val t = ((smoothedSpeed - 0.25f) / 1.55f).coerceIn(0f, 1f)
                val smooth = t * t * (3f - 2f * t)
                // Smoothstep on speed: 0.25× gain when slow, up to 1× when fast.
                val gain = 0.25f * 4f.pow(smooth)
                val next = anchor + dx / density * (gain * 0.08)
                if (next < headroomMin || next > headroomMax) {
                    // Buzzes only on the first event that overshoots a limit, not on every event
                    // while the finger stays past it.
                    if (!lastLimit) haptics.reject()
                    lastLimit = true
                } else {
                    // Re-arms the buzz, so the next overshoot after coming back in range buzzes
                    // again.
                    lastLimit = false
                }
                anchor = next.coerceIn(headroomMin, headroomMax)
                val snapped = Preamp.floorTo(anchor, model.protocol.preampStep)
                if (snapped != base) model.preamp = snapped
                guard.move(uptimeMs, change.position, snapped)
                if (snapped != lastSnapped && !guard.settling(uptimeMs)) {
                    // Compares whole-dB floors. 0.9 to 1.0 ticks, 1.2 to 1.4 does not, and so does
                    // -0.1 to 0.0.
                    if (floor(snapped) != floor(lastSnapped)) {
                        // Stronger tick when landing on 0 dB.
                        haptics.crossing(if (snapped == 0.0) 2 else 1)
                    }
                    // Not advanced while the guard is settling. A crossing made during settling is
                    // therefore still compared against the older value afterwards.
                    lastSnapped = snapped
                }
            },
        )
    }
}
