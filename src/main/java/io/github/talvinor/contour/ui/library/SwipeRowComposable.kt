/*
 * Holds every argument of a SwipeRow call, so the row can be drawn again from a composer alone.
 * The arguments include the profile, the side callbacks, the action lists, the shared bounds map
 * and the bands.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.geometry.Rect

import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.Profile

import java.util.HashMap

internal class SwipeRowComposable(val profile: Profile, val swiped: Boolean, val enabled: Boolean,
    val side: Side, val onSide: Function1<Side, Unit>, val onA: Function0<Unit>,
    val onB: Function0<Unit>, val onC: Function0<Unit>, val listA: List<RowAction>,
    val map: HashMap<String, Rect>, val listB: List<RowAction>?,
    val onD: Function0<Unit>?, val flag: Boolean, val index: Int,
    val onE: Function0<Unit>?, val listC: List<Band>,
    val flag2: Boolean, val flags: Int, val flags2: Int, val flags3: Int):  Function2<Composer?, Int, Unit> {
    /**
     * The first changed-flags word has its lowest bit set by or 1. The second keeps only the low
     * 16 bits of flags2, sign-extended: 70000 becomes 4464 and 0x1FFFF becomes -1. flags3 is
     * passed through as it is.
     */
    override fun invoke(p1: Composer?, p2: Int): Unit = SwipeRow(profile, swiped, enabled,
        side, onSide, onA, onB, onC, listA,
        map, listB, onD,
        flag, index, onE,
        listC, flag2,
        p1, updateChangedFlags(flags or 1),
        updateChangedFlags(flags2.toShort().toInt()), flags3)
}
