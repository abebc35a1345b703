/*
 * Builds one placeholder icon per key, each a filled regular polygon in a 24-unit viewport. The
 * key at index i gets i + 3 corners, so the twenty icons run from 3 to 22 corners and no two share
 * a count.
 */
package io.github.talvinor.contour.ui.kit

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/** The icons a profile can wear, by key. */
object ProfileIcons {
    private val KEYS = listOf(
        "headphones", "speaker", "anchor", "circle", "coffee", "in-ear", "mountain", "snowflake", "eye", "sun",
        "bolt", "drop", "leaf", "moon", "note", "star", "wave", "flame", "triangle", "spiral",
    )

    /** Each key with its mark: placeholder art, a filled polygon with its own number of corners. */
    val ALL: List<Pair<String, ImageVector>> = KEYS.mapIndexed { i, key -> key to polygon(key, i + 3) }

    private fun polygon(name: String, corners: Int): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(
            PathData {
                for (k in 0 until corners) {
                    // Corners are evenly spaced, and the quarter-turn offset puts the first at the
                    // top. With 4 corners, k = 0 gives -π/2, the point (12, 2).
                    val angle = 2 * Math.PI * k / corners - Math.PI / 2
                    // A radius of 10 around the centre 12 keeps every point between 2 and 22.
                    val x = (12 + 10 * cos(angle)).toFloat()
                    val y = (12 + 10 * sin(angle)).toFloat()
                    if (k == 0) moveTo(x, y) else lineTo(x, y)
                }
                close()
            },
            fill = SolidColor(Color.Black),
        ).build()
}
