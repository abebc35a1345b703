/*
 * A full-screen Compose board invites the user to join a Play beta and offers two ways out: one to
 * close it for now and one to stop showing it. A "mood" state drives the face's pose. Each mood
 * change restarts an effect that animates the shared grow, lift, tilt and smile animatables toward
 * that mood's targets, while a separate loop animates the eye openness. Every way out goes through
 * the local leave helper. It sets the dismissing flag once, shows a final mood and calls the
 * caller's callback after a delay. Helpers draw the app's tile mark, a plus sign, and the animated
 * face between the letters "d" and "b".
 */
package io.github.talvinor.contour.ui

import android.content.Intent
import android.net.Uri

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.ui.kit.HapticsKt.LocalHaptics

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Only the medium weight is registered, so any other requested weight falls back to whatever the
 * font system picks for this single face.
 */
val GEOM = FontFamily(Font(R.font.geomanist_medium, FontWeight.Medium))

/**
 * Shared by the app mark and the Play tile so both tiles match; their corner radius is MARK / 4,
 * which is 16dp here.
 */
val MARK = 64.dp

val MARK_TILE = DarkPalette.surface2

/**
 * Full-screen ask to join the Play beta, with an animated face that reacts to taps and to
 * how the board is left.
 */
@Composable
fun PlayBetaBoard(
    onDismiss: () -> Unit,
    onNeverShow: () -> Unit,
) {
    val context = LocalContext.current
    val haptics = LocalHaptics.current
    val scope = rememberCoroutineScope()
    // Starts HAPPY while the animatables start at a neutral pose, so the first run of the pose
    // effect visibly eases into the happy pose over 300ms.
    val mood = remember { mutableStateOf(Mood.HAPPY) }
    // Once true it stays true: leave ignores further calls, and the calm timers and face taps stop
    // changing the mood.
    val dismissing = remember { mutableStateOf(false) }
    // Neutral values: grow 1 means unscaled, lift 0 means no raise (lift is a fraction of face
    // height), tilt is in degrees, and smile 0 gives a flat mouth.
    val grow = remember { Animatable(1f) }
    val lift = remember { Animatable(0f) }
    val eyes = remember { Animatable(1f) }
    val tilt = remember { Animatable(0f) }
    val smile = remember { Animatable(0f) }

    // The face eases into the pose of the current mood.
    LaunchedEffect(mood.value) {
        // A mood change cancels this block and its launched children, so each animatable continues
        // from its current value toward the new target. The three launches run alongside smile,
        // which is awaited last.
        if (mood.value == Mood.CALM) {
            launch { grow.animateTo(1f, tween(700)) }
            launch { lift.animateTo(0f, tween(700)) }
            launch { tilt.animateTo(0f, tween(700)) }
            smile.animateTo(0.4f, tween(700))
        } else {
            // Happy pose: 8% larger, raised by 6% of the face height, tilted -6 degrees and fully
            // smiling.
            launch { grow.animateTo(1.08f, tween(300)) }
            launch { lift.animateTo(0.06f, tween(300)) }
            launch { tilt.animateTo(-6f, tween(300)) }
            smile.animateTo(1f, tween(300))
        }
    }

    // The face settles calm after a moment, then blinks now and then.
    LaunchedEffect(Unit) {
        // Calm is set only if the user hasn't started leaving within the first two seconds.
        delay(2_000)
        if (!dismissing.value) mood.value = Mood.CALM
        // Runs until the board leaves composition. Each cycle waits 3.2s, then closes the eyes to
        // 10% height in 80ms and reopens them in 120ms, so a cycle lasts 3.4s.
        while (true) {
            delay(3_200)
            eyes.animateTo(0.1f, tween(80))
            eyes.animateTo(1f, tween(120))
        }
    }

    // Gentle sway, only shown while calm.
    val transition = rememberInfiniteTransition()
    // Runs all the time, but its -3..3 degree value is added to tilt only while the mood is CALM.
    val sway = transition.animateFloat(
        initialValue = -3f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(tween(2600, easing = FastOutSlowInEasing)),
    )

    // Leaves once: shows the given mood, then runs [then] after the delay.
    fun leave(to: Mood, delayMillis: Long, then: () -> Unit) {
        // Only the first call goes through, so the callback runs once even if back and a button
        // are both pressed.
        if (dismissing.value) return
        dismissing.value = true
        // Changing the mood restarts the pose effect, so the chosen pose plays during the delay.
        mood.value = to
        scope.launch {
            // The coroutine belongs to rememberCoroutineScope, so if the board leaves composition
            // before the delay ends, the callback is cancelled.
            delay(delayMillis)
            then()
        }
    }

    // Back uses the shortest delay, 300ms, with a calm face.
    BackHandler { leave(Mood.CALM, 300L, onDismiss) }

    Column(
        // The empty click keeps taps from reaching whatever lies below the board.
        modifier = Modifier.fillMaxSize().background(pal.bg)
            .clickable(remember { MutableInteractionSource() }, null) {}
            .statusBarsPadding().navigationBarsPadding().padding(16.dp)
            .testTag("play_beta_board"),
    ) {
        // This spacer and the one after the face share the leftover height equally, so the face is
        // centred in the space above the marks.
        Spacer(Modifier.weight(1f))

        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The face is drawn at 128sp. The sway is added to the animated tilt only while calm,
            // and the click modifier makes the face tappable without a ripple.
            SoundbloomsMarkContent(
                128.sp,
                pal.text,
                eyes.value,
                grow.value,
                lift.value,
                tilt.value + if (mood.value == Mood.CALM) sway.value else 0f,
                smile.value,
                Modifier.clickable(remember { MutableInteractionSource() }, null) {
                    // Taps do nothing once leaving has begun.
                    if (!dismissing.value) {
                        haptics.tick()
                        mood.value = Mood.HAPPY
                        // Each tap starts its own timer and none is cancelled. With taps at 0s and
                        // 1.0s, the first timer sets calm at 1.2s, only 0.2s after the second tap.
                        scope.launch {
                            delay(1_200)
                            if (!dismissing.value) mood.value = Mood.CALM
                        }
                    }
                }.testTag("play_beta_face"),
            )(currentComposer, 0)
        }

        Spacer(Modifier.weight(1f))

        // The app mark, a plus, then the Google Play mark on a matching tile.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            ContourMark(size = MARK)
            PlayBetaBoardMarkSlot(0, pal.textMute, Modifier.padding(horizontal = 16.dp))(currentComposer, 0)
            // Same size, corner radius and colour as ContourMark so the two tiles read as a pair.
            Box(
                Modifier.size(MARK).clip(RoundedCornerShape(MARK / 4)).background(MARK_TILE),
                contentAlignment = Alignment.Center,
            ) {
                // The 3dp start padding shifts the icon right inside the centred tile.
                Image(
                    painter = painterResource(R.drawable.ic_google_play),
                    contentDescription = stringResource(R.string.play_beta_google_play_description),
                    modifier = Modifier.padding(start = 3.dp).size(width = 34.dp, height = 37.dp),
                )
            }
        }

        Spacer(Modifier.height(32.dp))

        // Kept to one line. The font shrinks in 1sp steps from the screenTitle size down to 20sp
        // until the title fits.
        BasicText(
            text = stringResource(R.string.play_beta_title),
            modifier = Modifier.fillMaxWidth(),
            style = Type.screenTitle.copy(color = pal.text),
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(minFontSize = 20.sp, maxFontSize = Type.screenTitle.fontSize, stepSize = 1.sp),
        )

        Spacer(Modifier.height(12.dp))

        // LineBreak.Heading favours evenly balanced lines over filling each line greedily.
        Text(
            text = stringResource(R.string.play_beta_text),
            modifier = Modifier.fillMaxWidth(),
            style = Type.value.copy(fontSize = 18.sp, lineHeight = 26.sp, lineBreak = LineBreak.Heading),
            color = pal.textDim,
        )

        Spacer(Modifier.height(8.dp))

        Text(
            text = stringResource(R.string.play_beta_thanks),
            modifier = Modifier.fillMaxWidth(),
            style = Type.value.copy(fontSize = 18.sp),
            color = pal.accent,
        )

        Spacer(Modifier.height(32.dp))

        // Read during composition because stringResource can't be called inside the click
        // callback.
        val siteUrl = stringResource(R.string.play_beta_site_url)
        // runCatching keeps a missing browser (ActivityNotFoundException) from crashing the app.
        // leave still runs, showing the happy face for 600ms before onDismiss.
        AppButton(
            label = stringResource(R.string.play_beta_join),
            onClick = {
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl))) }
                leave(Mood.HAPPY, 600L, onDismiss)
            },
            modifier = Modifier.fillMaxWidth().testTag("play_beta_join"),
            primary = true,
        )

        Spacer(Modifier.height(8.dp))

        // Uses the same calm exit as back, but waits 700ms before onDismiss.
        AppButton(
            label = stringResource(R.string.play_beta_not_now),
            onClick = { leave(Mood.CALM, 700L, onDismiss) },
            modifier = Modifier.fillMaxWidth().testTag("play_beta_later"),
        )

        Spacer(Modifier.height(8.dp))

        // The part of the small print between [[ and ]] is drawn as a link.
        val smallPrint = stringResource(R.string.play_beta_small_print, 3)
        // With a text such as "Tap [[here]] to hide", this yields "Tap ", then "here" underlined
        // in the accent colour, then " to hide". Text with no markers is shown plain.
        val smallPrintAnnotated = buildAnnotatedString {
            append(smallPrint.substringBefore("[["))
            if ("[[" in smallPrint) {
                withStyle(SpanStyle(color = pal.accent, textDecoration = TextDecoration.Underline)) {
                    append(smallPrint.substringAfter("[[").substringBefore("]]"))
                }
            }
            if ("]]" in smallPrint) append(smallPrint.substringAfter("]]"))
        }
        // The whole box is the tap target, not just the link. Clipping before clickable rounds the
        // ripple, and the padding added after clickable is part of the touch area.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable { leave(Mood.CALM, 700L, onNeverShow) }
                .padding(vertical = 8.dp)
                .testTag("play_beta_never"),
        ) {
            Text(
                text = smallPrintAnnotated,
                modifier = Modifier.fillMaxWidth(),
                style = Type.graph.copy(lineHeight = 16.sp),
                color = pal.textMute,
            )
        }
    }
}

@Composable
fun ContourMark(size: Dp) {
    // Clipping before the background rounds the tile. The clip also trims the image, which the
    // layer below scales past the tile's bounds.
    Box(Modifier.size(size).clip(RoundedCornerShape(size / 4)).background(MARK_TILE)) {
        // The 1.25 scale is applied around the image's centre in the graphics layer, so the layout
        // size stays at size while the drawing grows by 25%.
        Image(
            painter = painterResource(R.drawable.ic_launcher_foreground),
            contentDescription = stringResource(R.string.play_beta_contour_description),
            modifier = Modifier.size(size).graphicsLayer(scaleX = 1.25f, scaleY = 1.25f),
        )
    }
}

@Composable
fun PlusMark(color: Color, modifier: Modifier) {
    // A 16dp square with one vertical and one horizontal 2dp round-capped line, each crossing the
    // full width or height through the centre.
    Canvas(modifier.size(16.dp)) {
        val stroke = 2.dp.toPx()
        drawLine(color, Offset(size.width / 2, 0f), Offset(size.width / 2, size.height), stroke, StrokeCap.Round)
        drawLine(color, Offset(0f, size.height / 2), Offset(size.width, size.height / 2), stroke, StrokeCap.Round)
    }
}

/** [PlusMark] called in its compiled form, as its restart lambda [PlayBetaBoardMarkSlot] does. */
@Suppress("UNCHECKED_CAST")
@JvmName("plusMarkLowered")
fun PlusMark(color: Color, modifier: Modifier, composer: Composer, changed: Int) {
    val content: @Composable () -> Unit = { PlusMark(color, modifier) }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/** "d", an animated face, "b", all sitting on one baseline. */
@Composable
fun SoundbloomsMark(
    fontSize: TextUnit,
    color: Color,
    eyes: Float,
    grow: Float,
    lift: Float,
    tilt: Float,
    smile: Float,
    modifier: Modifier,
) {
    val style = TextStyle(color = color, fontSize = fontSize, fontWeight = FontWeight.Medium, fontFamily = GEOM)
    // The face is 0.72 of the font size wide and one font size tall. At 128sp with font scale 1,
    // that is about 92dp by 128dp.
    val faceWidth = with(LocalDensity.current) { (fontSize * 0.72f).toDp() }
    val faceHeight = with(LocalDensity.current) { fontSize.toDp() }
    Row(modifier) {
        // The letters align by their first baseline, and the canvas aligns by its bottom edge,
        // which places it on that same line.
        Text("d", Modifier.alignBy(FirstBaseline), style = style)
        // The face's bottom edge lines up with the letters' baseline.
        Canvas(Modifier.size(faceWidth, faceHeight).alignBy { it.measuredHeight }) {
            val w = size.width
            val h = size.height
            // Raises the face by lift times its height (0.06 × 128dp ≈ 7.7dp when happy), then
            // rotates it by tilt degrees and scales it by grow. Rotation and scaling pivot on the
            // canvas centre.
            withTransform({
                translate(top = -lift * h)
                rotate(tilt)
                scale(grow)
            }) {
                // Eye radius is 9% of the width. Eye centres sit at 30% and 70% across and 55%
                // down.
                val eyeRadius = w * 0.09f
                val eyeY = h * 0.55f
                for (x in floatArrayOf(0.3f, 0.7f)) {
                    // Eye height scales with eyes and stays centred on eyeY, so a blink at 0.1
                    // narrows each eye to a slit at the same centre.
                    val eyeHeight = eyeRadius * 2 * eyes
                    drawOval(
                        color,
                        topLeft = Offset(w * x - eyeRadius, eyeY - eyeHeight / 2),
                        size = Size(eyeRadius * 2, eyeHeight),
                    )
                }
                // The mouth runs from 28% to 72% across at 78% down. The control point drops by
                // 12% of the height times smile, so the curve's middle dips half that: 6% of the
                // height when smile is 1, and 2.4% when calm at 0.4.
                val mouthY = h * 0.78f
                val mouth = Path().apply {
                    moveTo(w * 0.28f, mouthY)
                    quadraticTo(w * 0.5f, mouthY + h * 0.12f * smile, w * 0.72f, mouthY)
                }
                // Stroke width is 6% of the face width, with round caps at both mouth corners.
                drawPath(mouth, color, style = Stroke(width = w * 0.06f, cap = StrokeCap.Round))
            }
        }
        Text("b", Modifier.alignBy(FirstBaseline), style = style)
    }
}

/** [SoundbloomsMark] called in its compiled form, as its restart lambda [SoundbloomsMarkContent] does. */
@Suppress("UNCHECKED_CAST")
@JvmName("soundbloomsMarkLowered")
fun SoundbloomsMark(fontSize: TextUnit, color: Color, eyes: Float, grow: Float, lift: Float, tilt: Float, smile: Float, modifier: Modifier, composer: Composer, changed: Int) {
    val content: @Composable () -> Unit = { SoundbloomsMark(fontSize, color, eyes, grow, lift, tilt, smile, modifier) }
    (content as (Composer, Int) -> Unit)(composer, changed)
}
