/*
 * Supplies the activity's Compose content as a lambda of (composer, change flags), and classId
 * picks one of two bodies. Branch 0 is the outer layer: it ties the activity's coroutine to
 * model.loading, resolves dark mode, and reapplies edge-to-edge bar styling when that changes. It
 * then derives a density that fits the window and provides it to ThemeLambda2. The other branch
 * feeds the activity's state into ContourApp, along with remembered callbacks. Remembered values
 * take composer slots in call order, so the rememberedValue calls must keep the same sequence on
 * every composition.
 */
@file:OptIn(InternalComposeApi::class)

package io.github.talvinor.contour

import android.content.res.Configuration
import android.graphics.Color
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Density
import io.github.talvinor.contour.compat.Expect_jvmKt
import io.github.talvinor.contour.compat.Updater
import io.github.talvinor.contour.model.AppModel
import kotlinx.coroutines.CoroutineScope
import io.github.talvinor.contour.ui.ContourApp
import io.github.talvinor.contour.ui.ThemeLambda2

class MainActivityContent(
    private val mainActivity: MainActivity,
    private val classId: Byte,
) : (Any?, Any?) -> Any? {
    /**
     * p1 must be a GapComposer and p2 an Int of change flags; anything else throws
     * ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = when (classId.toInt()) {
        0 -> {
            p1 as GapComposer
            p2 as Int
            MainActivity.persistenceScope
            // When the low two bits of p2 are 2, shouldExecute may let the composer skip this
            // body, and the else branch then calls skipToGroupEnd so the group is still closed.
            if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                val a = mainActivity
                val loading = a.model.loading
                val changedInstance = p1.changedInstance(a)
                var rememberedValue = p1.rememberedValue()
                // The coroutine is rebuilt only when the activity instance changes or the slot is
                // new, so ordinary recompositions reuse the stored one.
                if (changedInstance || rememberedValue === Composer.Empty) {
                    rememberedValue = MainActivityOnCreateCoroutine(0, a, null)
                    p1.updateRememberedValue(rememberedValue)
                }
                // loading is passed as the effect key, binding the coroutine to the current
                // loading value.
                Updater.LaunchedEffect(p1, loading, rememberedValue as Function2<*, *, *>)
                val lForcedDark = a.forcedDark
                // forcedDark overrides the system; when it is null, dark follows the night bit of
                // the configuration's uiMode.
                val dark = if (lForcedDark == null) {
                    // Each branch opens its own replace group with a distinct key, because only
                    // this branch reads a CompositionLocal and the composer must tell the two slot
                    // shapes apart.
                    p1.startReplaceGroup(-1270731114)
                    val night = p1.consume(
                        LocalConfiguration,
                    ).uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
                    p1.endReplaceGroup()
                    night
                } else {
                    p1.startReplaceGroup(-1270731548)
                    p1.endReplaceGroup()
                    lForcedDark
                }
                val value = if (dark) {
                    SystemBarStyle.dark(Color.TRANSPARENT)
                } else {
                    SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                }
                val changed = p1.changedInstance(a) or p1.changedInstance(value)
                var rememberedValue2 = p1.rememberedValue()
                if (changed || rememberedValue2 === Composer.Empty) {
                    val applyBars: suspend CoroutineScope.() -> Unit = { a.enableEdgeToEdge(value, value) }
                    rememberedValue2 = applyBars
                    p1.updateRememberedValue(rememberedValue2)
                }
                Updater.LaunchedEffect(
                    p1,
                    dark,
                    rememberedValue2 as Function2<*, *, *>,
                )
                val containerWidth = p1.consume(LocalWindowInfo).containerSize.width
                val emulated = a.emulate
                // emulate holds a width in dp and a font scale, so density becomes pixels per
                // emulated dp: a 1080 px window with width 360 gives density 3.0.
                val emulatedDensity = if (emulated != null) {
                    val widthDp = emulated.first.toFloat()
                    val fontScale = emulated.second.toFloat()
                    Density(containerWidth / widthDp, fontScale)
                } else {
                    null
                }
                val density = if (emulatedDensity == null) {
                    p1.startReplaceGroup(-1270716568)
                    val systemDensity = p1.consume(LocalDensity)
                    p1.endReplaceGroup()
                    systemDensity
                } else {
                    p1.startReplaceGroup(-1270719513)
                    p1.endReplaceGroup()
                    emulatedDensity
                }
                // Caps density so the window is at least 411 dp wide: 1080 px at density 3.0 gives
                // min(3.0, 1080/411 ≈ 2.63), which is 2.63, exactly 411 dp. A width of 0 would
                // give density 0, so the uncapped value is kept then.
                val cappedDensity = if (containerWidth > 0) {
                    Math.min(density.density, containerWidth / 411.0f)
                } else {
                    density.density
                }
                // A system font scale of 1.3 becomes 1.15, while 1.0 is left unchanged.
                val cappedFontScale =
                    Math.min(
                        density.fontScale,
                        1.15f,
                    )
                // Everything inside sees the adjusted Density through LocalDensity, and
                // ThemeLambda2 receives the resolved dark flag.
                Updater.CompositionLocalProvider(
                    LocalDensity provides Density(cappedDensity, cappedFontScale),
                    Expect_jvmKt.rememberComposableLambda(
                        -820406463,
                        ThemeLambda2(
                            dark,
                            a,
                        ),
                        p1,
                    ),
                    p1,
                    56,
                )
            } else {
                p1.skipToGroupEnd()
            }
            Unit
        }

        else -> {
            p1 as GapComposer
            p2 as Int
            MainActivity.persistenceScope
            if (p1.shouldExecute(
                    p2 and 3 != 2,
                    p2 and 1,
                )
            ) {
                val a = mainActivity
                val model = a.model
                val device = a.device
                val selectedDevice = a.sender
                val editor = a.editor
                val connections = a.initialPage
                val connection = a.sheetRequest
                val changedInstance = p1.changedInstance(a)
                var rememberedValue = p1.rememberedValue()
                // Each remembered callback is rebuilt only when the activity instance changes, so
                // ContourApp keeps receiving the same lambda identity across recompositions.
                if (changedInstance || rememberedValue === Composer.Empty) {
                    rememberedValue = { a.sheetRequest = null }
                    p1.updateRememberedValue(rememberedValue)
                }
                val connection2 = rememberedValue as () -> Unit
                val connection3 = a.incoming
                val changedInstance1 = p1.changedInstance(a)
                var rememberedValue2 = p1.rememberedValue()
                if (changedInstance1 || rememberedValue2 === Composer.Empty) {
                    rememberedValue2 = { a.incoming = null }
                    p1.updateRememberedValue(rememberedValue2)
                }
                val exampleSessions = rememberedValue2 as () -> Unit
                val changed = p1.changedInstance(a)
                var rememberedValue3 = p1.rememberedValue()
                if (changed || rememberedValue3 === Composer.Empty) {
                    // A bound reference to startSaveTxt, stored and cast to the (String, String)
                    // -> Unit callback that ContourApp takes.
                    val functionReferenceImpl = a::startSaveTxt
                    p1.updateRememberedValue(functionReferenceImpl)
                    rememberedValue3 = functionReferenceImpl
                }
                val fContour =
                    rememberedValue3 as (String, String) -> Unit
                val exampleSessions2 = AppModel.EXAMPLES
                ContourApp(
                    model,
                    device,
                    selectedDevice,
                    editor,
                    connections,
                    connection,
                    connection2,
                    connection3,
                    exampleSessions,
                    fContour,
                    p1,
                    0x1000248,
                )
            } else {
                p1.skipToGroupEnd()
            }
            Unit
        }
    }
}
