package io.github.talvinor.contour.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import android.content.Context
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import io.github.talvinor.contour.cn.R

/** Display text that is resolved against a Context when shown. */
sealed interface UiText {
    fun resolve(context: Context): String

    /** Parts joined with `@string/list_separator`. */
    data class Joined(val parts: List<UiText>) : UiText {
        /**
         * Each part is resolved recursively with the same Context. An empty list yields an empty
         * string, and a single part appears without a separator.
         */
        override fun resolve(context: Context) =
            parts.joinToString(context.getString(R.string.list_separator)) { it.resolve(context) }
    }

    /** A string resource; arguments that are themselves [UiText] are resolved first. */
    data class Res(@StringRes val id: Int, val args: List<Any?> = emptyList()) : UiText {
        override fun resolve(context: Context) = context.getString(id, *resolveArgs(context, args))
    }

    /** A plurals resource chosen by [count]. */
    data class Plural(@PluralsRes val id: Int, val count: Int, val args: List<Any?> = emptyList()) : UiText {
        override fun resolve(context: Context) = context.resources.getQuantityString(id, count, *resolveArgs(context, args))
    }

    /** An English message of the core, translated by [CoreText.translate]. */
    data class Core(val text: String) : UiText {
        override fun resolve(context: Context) = CoreText.translate(context, text)
    }

    /** Text shown as it is. */
    data class Plain(val text: String) : UiText {
        override fun resolve(context: Context) = text
    }

    /** The labels of the sync-all dialog's buttons. */
    companion object {
        @Composable
        fun SyncDeleteConfirm() = Text(stringResource(android.R.string.ok))

        @Composable
        fun SyncAllCancel(unit: Unit) = Text(stringResource(android.R.string.cancel))

        @Composable
        fun CloseLabel(unit: Unit) = Text(stringResource(R.string.action_close))
    }
}

/** [args] for a format string, each [UiText] among them resolved first. */
fun resolveArgs(context: Context, args: List<Any?>): Array<Any?> =
    args.map { if (it is UiText) it.resolve(context) else it }.toTypedArray()

/** The core's messages, each translated, joined into one text. */
fun coreTexts(messages: List<String>): UiText = UiText.Joined(messages.map { UiText.Core(it) })

/** The text in the composition's Context. */
@Composable
fun UiText.asString(): String = resolve(LocalContext.current)

/** [asString] as hand-lowered code calls it, with its composer. */
@OptIn(InternalComposeApi::class)
fun UiText.asString(composer: Composer): String = resolve(composer.consume(LocalContext))

@Composable
fun UiText.show(): String = asString()
