/*
 * Draws the Tune page's frequency response, holds the DAC in its A/B bypass while a button is
 * pressed, and fades a graph notice. ResponseGraph samples the profile's band response at
 * log-spaced frequencies, adds the preamp, and strokes that as one path over fixed dB gridlines.
 * AbButton starts the bypass on each press and leaves it on release. GraphNotice shows the model's
 * notice and ties its alpha to an animation it hands to removeGraphNoticeLater.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.GapComposerLambda0
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.core.Dsp
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.kit.HapticsKt.LocalHaptics
import io.github.talvinor.contour.ui.pal
import io.github.talvinor.contour.ui.removeGraphNoticeLater
import kotlin.math.pow

/** Log-spaced frequencies from 20 Hz to 20 kHz at which the response is drawn. */
private val GRID = Dsp.FreqGrid(DoubleArray(241) { 20.0 * 10.0.pow(3.0 * it / 240) })

/**
 * The response of [profile]'s bands plus its preamp, from 20 Hz to 20 kHz over ±18 dB; flat while
 * the DAC plays the A/B bypass ([bypassed]). [showBands] marks each enabled band's frequency.
 */
@Composable
fun ResponseGraph(model: AppModel, profile: Profile, modifier: Modifier, bypassed: Boolean, showBands: Boolean) {
    val palette = pal
    // The curve is recomputed only when the bands, preamp or bypass change, not on every draw.
    val db = remember(profile.bands, profile.preampDb, bypassed) {
        // A zero-filled array of GRID's size draws a flat 0 dB line.
        if (bypassed) DoubleArray(GRID.hz.size) else {
            val preamp = model.shownPreamp(profile)
            // The preamp shifts every point alike: a band response of −3 dB at a point with a −2
            // dB preamp plots at −5 dB.
            Dsp.responseDb(profile.bands, GRID).map { it + preamp }.toDoubleArray()
        }
    }
    Canvas(modifier.testTag("response_graph")) {
        val map = PlotMap(size.width, size.height, 0f, -18.0, 18.0)
        for (mark in listOf(-12.0, -6.0, 0.0, 6.0, 12.0)) {
            // Gridlines sit every 6 dB, and the 0 dB line is drawn twice as thick.
            drawLine(palette.track, Offset(0f, map.y(mark)), Offset(size.width, map.y(mark)), if (mark == 0.0) 2f else 1f)
        }
        if (showBands) {
            for (band in profile.bands.filter { it.enabled }) {
                drawLine(palette.fill, Offset(map.x(band.freqHz), 0f), Offset(map.x(band.freqHz), size.height), 1f)
            }
        }
        val curve = Path()
        // GRID runs from 20·10^0 = 20 Hz at index 0 to 20·10^3 = 20 kHz at index 240. db has the
        // same size, so db[i] belongs to hz.
        GRID.hz.forEachIndexed { i, hz ->
            val p = Offset(map.x(hz), map.y(db[i]))
            // The first point starts the path and each later one extends it.
            if (i == 0) curve.moveTo(p.x, p.y) else curve.lineTo(p.x, p.y)
        }
        drawPath(curve, if (bypassed) palette.textMute else palette.accent, style = Stroke(3.dp.toPx()))
    }
}

/** Held down, the DAC plays its bypass in place of [profile]; let go, the profile comes back. */
@Composable
fun AbButton(sender: Sender, profile: Profile, modifier: Modifier) {
    val haptics = LocalHaptics.current
    Box(
        modifier
            .background(if (sender.device.abBypassed) pal.accent else pal.surface2, RoundedCornerShape(12.dp))
            .pointerInput(profile.id) {
                // Keyed on profile.id, the gesture loop restarts when another profile is shown.
                awaitEachGesture {
                    awaitFirstDown()
                    GapComposerLambda0(haptics, sender, profile, 24).invoke()
                    waitForUpOrCancellation()
                    // This runs after a lift or a cancel alike, so the bypass also ends when the
                    // gesture is taken away.
                    sender.leaveAb {}
                }
            }
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag("ab_button"),
    ) {
        Text("A/B", style = Type.segment, color = if (sender.device.abBypassed) pal.onAccent else pal.text)
    }
}

/** The notice the model posted over the graph, faded out after a moment. */
@Composable
fun GraphNotice(model: AppModel, modifier: Modifier) {
    // Nothing is drawn while the model has no notice.
    val notice = model.graphNotice ?: return
    val context = LocalContext.current
    // Keyed on the notice, each new notice starts fully opaque.
    val open = remember(notice) { Animatable(1f) }
    LaunchedEffect(notice) { removeGraphNoticeLater(open, model, notice) }
    Text(
        notice.first.resolve(context),
        modifier.alpha(open.value).background(pal.surface2, RoundedCornerShape(12.dp)).padding(8.dp).testTag("graph_notice"),
        style = Type.segment,
        color = pal.text,
    )
}
