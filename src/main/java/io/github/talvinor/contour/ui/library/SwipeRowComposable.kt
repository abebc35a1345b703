package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.geometry.Rect

import io.github.talvinor.contour.core.Profile

import java.util.HashMap

class SwipeRowComposable(val profile: Profile, val swiped: Boolean, val enabled: Boolean,
    val side: Side, val onSide: Function1<Side, Unit>, val onA: Function0<Unit>,
    val onB: Function0<Unit>, val onC: Function0<Unit>, val listA: List<RowAction?>?,
    val map: HashMap<String, Rect>, val listB: List<RowAction?>?,
    val onD: Function0<Unit>, val flag: Boolean, val index: Int,
    val onE: Function0<Unit>?, val listC: List<RowAction?>?,
    val flag2: Boolean, val flags: Int, val flags2: Int, val flags3: Int):  Function2<Composer?, Int, Unit> {
    /**
     * p2 is ignored; the stored masks are replayed instead.
     */
    override fun invoke(p1: Composer?, p2: Int): Unit = SwipeRow(profile = profile, swiped = swiped, enabled = enabled,
        side = side, onSide = onSide, onA = onA, onB = onB, onC = onC, senderItemsIds = listA,
        anchors = map, senderIds = listB, onD = onD,
        draggable = flag, minFlingVelocity = index, onE = onE,
        currentAbs = listC, suppressInit = flag2,
        `$composer`=p1, `$changed`=updateChangedFlags(flags or 1),
        `$changed2`=updateChangedFlags(flags2.toShort().toInt()), `$default`=flags3)
}
