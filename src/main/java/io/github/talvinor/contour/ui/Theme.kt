package io.github.talvinor.contour.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.MainActivity
import io.github.talvinor.contour.MainActivityContent

/** The app's colours: backgrounds, three strengths of text, the accent and the fills of controls. */
class Palette(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val text: Color,
    val textDim: Color,
    val textMute: Color,
    val accent: Color,
    val onAccent: Color,
    val fill: Color,
    val track: Color,
)

val LightPalette = Palette(
    Color(0xFFF6F4EF), Color(0xFFFFFFFF), Color(0xFFECE9E2), Color(0xFF1B1A17), Color(0xFF55524B),
    Color(0xFF8C887F), Color(0xFF2F6FEB), Color(0xFFFFFFFF), Color(0xFFDAD6CD), Color(0xFFE4E0D8),
)

val DarkPalette = Palette(
    Color(0xFF121212), Color(0xFF1E1E1E), Color(0xFF2A2A2A), Color(0xFFF2F0EA), Color(0xFFB9B5AC),
    Color(0xFF7E7A72), Color(0xFF7AA7FF), Color(0xFF0B1A33), Color(0xFF3A3A3A), Color(0xFF2E2E2E),
)

val LocalPalette = staticCompositionLocalOf { LightPalette }

/** The palette of the theme in use. */
val pal: Palette
    @Composable @ReadOnlyComposable get() = LocalPalette.current

/** The font of every text style. */
val Display: FontFamily = FontFamily.SansSerif

/** How a control stands off the page: flat, or raised with a shadow. */
enum class Lift { FLAT, RAISED }

/** The raised look of a control of [shape]. */
fun Modifier.lift(shape: Shape, lift: Lift): Modifier =
    if (lift == Lift.RAISED) shadow(3.dp, shape, clip = false) else this

/** The sunken look of a track of [shape]. */
@Composable
fun Modifier.sink(shape: Shape): Modifier = background(pal.track, shape).border(1.dp, pal.fill, shape)

/** The theme, dark or light, around the main screen of [activity]. */
class ThemeLambda2(private val dark: Boolean, private val activity: MainActivity) : (Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        val content: @Composable () -> Unit = {
            MaterialTheme(if (dark) darkColorScheme() else lightColorScheme()) {
                CompositionLocalProvider(LocalPalette provides if (dark) DarkPalette else LightPalette) {
                    MainActivityContent(activity, 1)(currentComposer, 0)
                }
            }
        }
        (content as (Composer, Int) -> Unit)(composer, changed)
    }
}
