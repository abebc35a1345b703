/*
 * Keeps a shared map of window rectangles keyed by a string. With classId 0 it removes the key
 * when the effect scope is disposed. Any other classId records the layout's clipped window bounds
 * under that key.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

import java.util.HashMap

class LibraryBoundsLambda(val map: HashMap<String, Rect>, val key: String,
    val classId: Byte):  Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (classId.toInt()) {
        // Only the removal is registered here, so the key stays in the map until the effect leaves
        // composition.
        0 -> (p1 as DisposableEffectScope).onDispose { map.remove(key) }
        else -> {
            map[key] = (p1 as LayoutCoordinates).boundsInWindow(clipBounds = true)
            Unit
        }
    }
}
