/*
 * Turns one argument into a string using the given Context, with classId choosing the conversion.
 * 0 formats an Int into the default profile name resource, and 1 resolves a UiText. Any other
 * value passes a String line to CoreText.translateResetLine.
 */
package io.github.talvinor.contour

import android.content.Context
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.ui.CoreText
import io.github.talvinor.contour.ui.UiText

class MainActivityContextLambda(
    private val context: Context,
    private val classId: Byte,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                // p1 must be an Int; it is spread as the single format argument.
                val number = p1 as Int
                val array = arrayOf(number)
                MainActivity.persistenceScope
                return context.getString(R.string.profile_default_name, *array)
            }

            1 -> {
                val uiText = p1 as UiText
                return uiText.resolve(context)
            }

            2 -> {
                val line = p1 as String
                return CoreText.translateResetLine(context, line)
            }

            else -> {
                // Any classId from 3 upward is handled exactly like 2.
                val line = p1 as String
                return CoreText.translateResetLine(context, line)
            }
        }
    }
}
