package io.github.talvinor.contour.ui

import android.content.Context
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
}
