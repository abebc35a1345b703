/*
 * Looks up string and plural resources through the Resources of the Context that the composer's
 * LocalContext provides, reading it on each call.
 */
package io.github.talvinor.contour.compat

import android.content.res.Resources
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.ui.platform.LocalContext

// The string lookups that hand-lowered code makes with its composer in hand.

@OptIn(InternalComposeApi::class)
private fun resources(composer: Composer): Resources = composer.consume(LocalContext).resources

fun stringResource(id: Int, composer: Composer): String = resources(composer).getString(id)

fun stringResource(id: Int, args: Array<Any>, composer: Composer): String = resources(composer).getString(id, *args)

/**
 * The count only picks the plural form; it appears in the text only if it is also among args.
 */
fun pluralStringResource(id: Int, count: Int, args: Array<Any>, composer: Composer): String =
    resources(composer).getQuantityString(id, count, *args)
