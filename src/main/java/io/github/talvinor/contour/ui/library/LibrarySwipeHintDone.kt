/*
 * Records once that the swipe hint is done, both in a Compose state and under the swipeHintDone
 * preference key.
 */
package io.github.talvinor.contour.ui.library

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

class LibrarySwipeHintDone(
    @JvmField val `prefs`: SharedPreferences,
    @JvmField val `swiped`: MutableState<Boolean>,
    private val `$id`: Byte,
) : Function0<Unit> {
  override fun invoke() {
    when (`$id`.toInt()) {
      0 -> {
          // The state check makes repeat calls do nothing, so the preference is written only while
          // the state is false. apply() saves in the background.
          if (!swiped.value) {
              swiped.value = true
              prefs.edit().putBoolean("swipeHintDone", true).apply()
          }
          Unit
      }

      else -> {
          if (!swiped.value) {
              swiped.value = true
              prefs.edit().putBoolean("swipeHintDone", true).apply()
          }
          Unit
      }
    }
  }
}
