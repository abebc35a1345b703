/*
 * Returns a float state's value on each call, negated for classId 0: for example, 12f gives -12f.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.MutableFloatState

class LibraryNegateFloatLambda(val state: MutableFloatState, val classId: Byte):  Function0<Float> {
    override fun invoke(): Float = when (classId.toInt()) {
        0 -> -state.floatValue
        else -> state.floatValue
    }
}
