/*
 * Updates two shared Compose states when a row reports a swipe side: the id of the open profile
 * row and the side that is open.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.MutableState

import io.github.talvinor.contour.core.Profile


/** Ids 0 and 1 run the same side-change logic: a row's side opens, or closes. */
class LibrarySideChange(
    @JvmField val `item`: Any,
    @JvmField val openId: Any,
    @JvmField val openSide: Any,
    private val `$id`: Byte,
) : Function1<Any, Any> {
  /**
   * Other ids return Unit without touching state. The argument must be a Side and item a Profile,
   * or the casts throw ClassCastException.
   */
  override fun invoke(p1: Any): Any = when (`$id`.toInt()) {
      0 -> {
          val aSide = p1 as Side
          val profId: String = (item as Profile).id
          val currentOpen: MutableState<String?> = openId as MutableState<String?>
          // Any side but NONE makes this row the one open row and replaces any other row's id. For
          // example, opening row B while row A is open sets the id to B.
          if (aSide != Side.NONE) {
              openId.value = profId
              (openSide as MutableState<Side>).value = aSide
          } else {
              // Closing clears the open id only if this row still holds it, so a NONE from row A
              // cannot close row B. The open side is left as it was.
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

      else -> Unit
  }
}
