package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.MutableState
import androidx.compose.ui.draganddrop.AndroidDragAndDropManager
import androidx.compose.ui.draganddrop.DragAndDropNode
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.node.HitTestResultKt
import androidx.compose.ui.node.TraversableNode
import androidx.compose.ui.node.TraversableNode.Companion.TraverseDescendantsAction
import androidx.compose.ui.platform.AndroidComposeView
import androidx.compose.ui.unit.DensityKt
import androidx.compose.ui.unit.DpKt

import io.github.talvinor.contour.core.Profile

import kotlin.text.Regex

/**
 * Ids 0 and 1 run the same side-change logic; any other id is one step of a drop-target traversal.
 */
class LibrarySideChange(
    @JvmField val `item`: Any,
    @JvmField val openId: Any,
    @JvmField val openSide: Any,
    private val `$id`: Byte,
) : Function1<Any, Any> {
  override fun invoke(p1: Any): Any = when (`$id`.toInt()) {
      0 -> {
          val aSide = p1 as Side
          val profId: String = (item as Profile).id
          val currentOpen: MutableState<String?> = openId as MutableState<String?>
          // A side other than NONE opens this profile and records the side. Only one id is stored,
          // so this replaces any other open profile.
          if (aSide != Side.NONE) {
              openId.value = profId
              (openSide as MutableState<Side>).value = aSide
          } else {
              // NONE clears the open id only while this profile still holds it, so a late close
              // from a replaced profile leaves the newer one open.
              if (currentOpen.value == profId) {
                  openId.value = null
              }
          }
          Unit
      }

      1 -> {
          val aSide = p1 as Side
          val profId: String = (item as Profile).id
          val currentOpen: MutableState<String?> = openId as MutableState<String?>
          if (aSide != Side.NONE) {
              openId.value = profId
              (openSide as MutableState<Side>).value = aSide
          } else {
              if (currentOpen.value == profId) {
                  openId.value = null
              }
          }
          Unit
      }

      else -> {
          // Stops at the first interested drop target that contains the position.
          val target = p1 as TraversableNode
          val dropTarget = target as DragAndDropNode
          val event = openSide as DrawResult
          val releaseInside = ((HitTestResultKt.requireOwner(openId as DragAndDropNode) as AndroidComposeView)
              .dragAndDropManager as AndroidDragAndDropManager).interestedTargets.contains(dropTarget)
              && DpKt.contains_Uv8p0NA(dropTarget, DensityKt.getPositionInRoot(event))
          // Cancelling here makes this target the result of the traversal.
          if (releaseInside) {
              (item as Regex).nativePattern = target
              TraverseDescendantsAction.CancelTraversal
          } else {
              TraverseDescendantsAction.ContinueTraversal
          }
      }
  }
}
