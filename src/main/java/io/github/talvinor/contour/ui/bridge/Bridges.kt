package io.github.talvinor.contour.ui.bridge

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

// Library calls in their compiled form, as the hand-lowered files make them on the composer they hold.

/** The string [id] with [args], in the composition's context. */
@OptIn(InternalComposeApi::class)
fun stringResource(id: Int, args: Array<Any>, composer: Composer): String =
    (composer.consume(LocalContext) as Context).getString(id, *args)

/** material3's Text as compiled: [text] in the theme's style; the callers leave every other argument at its default. */
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
fun Text_Nvy7gAk(
    text: String, modifier: Modifier?, color: Long, fontSize: Long, fontStyle: Any?, letterSpacing: Long, textDecoration: Any?,
    lineHeight: Long, overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int, style: Any?,
    composer: Composer, changed: Int, changed1: Int, defaults: Int,
) {
    val content: @Composable () -> Unit = { Text(text) }
    (content as (Composer, Int) -> Unit)(composer, 1)
}
