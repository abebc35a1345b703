/*
 * Packs two unrelated one-argument callbacks into one class, told apart by kind. Kind 0 edits a
 * single band of a profile and is meant for passing to a profile update. Kind 1 is the search step
 * of a beyond-bounds focus move: each time the layout has added content, it looks for a focus
 * target inside the container. The general-purpose fields hold whichever values the chosen
 * constructor stores, so their names only fit kind 0.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package io.github.talvinor.contour.model

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusOwnerImpl
import androidx.compose.ui.focus.FocusTargetNode
import androidx.compose.ui.focus.searchChildren
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.BeyondBoundsLayout
import androidx.compose.ui.node.requireOwner
import androidx.compose.ui.platform.AndroidComposeView
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.Profile

class AppModelLambda6 : Function1<Any?, Any?> {
    val kind: Byte
    val companion: Any?
    val currentId: Any?
    val bandId: Any?
    val index: Int
    /**
     * For kind 0 this is the band edit; for kind 1 it is the focus predicate passed to the child
     * search.
     */
    val editBand: Function1<*, *>

    /**
     * Kind 1: the nodes, rect and onFound go into companion, currentId, bandId and editBand, and
     * the direction int goes into index.
     */
    internal constructor(
        target: FocusTargetNode,
        container: FocusTargetNode,
        rect: Rect,
        direction: Int,
        onFound: (FocusTargetNode) -> Boolean,
    ) {
        kind = 1
        companion = target
        currentId = container
        bandId = rect
        index = direction
        editBand = onFound
    }

    /**
     * Kind 0: captures which profile and band were being edited when the edit was made.
     */
    constructor(
        companion: AppModel,
        currentId: String,
        index: Int,
        bandId: String,
        editBand: (Band) -> Band,
    ) {
        kind = 0
        this.companion = companion
        this.currentId = currentId
        this.index = index
        this.bandId = bandId
        this.editBand = editBand
    }

    override fun invoke(p: Any?): Any? = when (kind.toInt()) {
        0 -> {
            val model = companion as AppModel
            val profile = p as Profile
            val bands = profile.bands
            // The edit applies only if the same profile is still current and the band at that
            // index still has the captured id; otherwise the profile is returned unchanged, so an
            // edit made before a band was reordered or removed cannot land on the wrong band.
            if (model.currentId == currentId && bands.getOrNull(index)?.id == bandId)
                profile.copy(bands = bands.toMutableList().also {
                    // The edited band goes through passGainZero and then onShelfGrid before it
                    // replaces the old one in the copied list.
                    it[index] = model.onShelfGrid(AppModel.passGainZero((editBand as (Band) -> Band)(it[index])))
                })
            else profile
        }
        else -> {
            val target = companion as FocusTargetNode
            val container = currentId as FocusTargetNode
            val rect = bandId as Rect
            val onFound = editBand as (FocusTargetNode) -> Boolean
            val scope = p as BeyondBoundsLayout.BeyondBoundsScope
            // If focus moved elsewhere during layout, true ends the search without moving focus.
            if (target != ((container.requireOwner() as AndroidComposeView).focusOwner as FocusOwnerImpl).activeFocusTargetNode) {
                true
            } else {
                val found = container.searchChildren(rect, FocusDirection(index), onFound)
                // With nothing found and more content available, null asks the layout for more
                // content and a further call.
                if (found || !scope.hasMoreContent) found else null
            }
        }
    }
}
