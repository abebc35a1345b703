/*
 * Turns fourteen unrelated UI and model actions into no-argument callbacks, choosing the body by
 * the kind code passed with two captured values. Each body casts first and second back to the
 * types that kind expects, so a caller must pair a kind with matching values or the cast throws.
 * Kind 0 deletes a profile while keeping what is needed to restore it, moves the current
 * selection, saves, and schedules expiry of the deleted entry. Most other kinds update a
 * MutableState, forward to a captured function, or launch an intent or file picker.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package io.github.talvinor.contour.model

import io.github.talvinor.contour.ui.sheets.Sheet
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.pager.DefaultPagerState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.ui.library.RowAction
import io.github.talvinor.contour.ui.library.Side
import io.github.talvinor.contour.ui.tune.Param
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.ResetUi
import io.github.talvinor.contour.usb.ResetUi.Confirm
import io.github.talvinor.contour.usb.ResetUi.Idle
import kotlin.reflect.KFunction0
import kotlinx.coroutines.launch
import kotlinx.serialization.json.internal.formatDecodingException
import kotlinx.serialization.json.internal.namingStrategy

class AppModelLambda2(
    val first: Any?,
    val second: Any?,
    val kind: Byte,
) : Function0<Any?> {

    /**
     * Builds a kind 6 link opener from a context and URL; the scope argument is not kept.
     */
    internal constructor(scope: LazyItemScopeImpl, context: Context, url: String) : this(context, url, 6)

    override fun invoke(): Any? = when (kind.toInt()) {
        0 -> {
            val model = first as AppModel
            val id = second as String
            val deleteTimers = model.deleteTimers
            val profiles = model.profiles
            val index = profiles.indexOfFirst { it.id == id }
            if (index >= 0) {
                val removed = profiles.removeAt(index)
                model.recentlyDeleted = removed
                val wasCurrent = model.currentId == id
                // Index and the was-current flag are stored so a restore can put the profile back
                // at its old position and reselect it.
                model.deleted[id] = Triple(removed, index, wasCurrent)
                model.deletedIds.add(id)
                if (wasCurrent) {
                    // Nearest profile on the same shelf, else the first active one.
                    val next = profiles.drop(index).firstOrNull { it.archived == removed.archived }
                        ?: profiles.take(index).lastOrNull { it.archived == removed.archived }
                        ?: profiles.firstOrNull { !it.archived }
                    // Example: profiles A, B, C, with B current and deleted at index 1, leave A,
                    // C; drop(1) gives C, so C becomes current if it shares B's shelf.
                    model.currentId = next?.id
                    // The band index belonged to the removed profile, so selection restarts at the
                    // first band and is then clamped to the new profile.
                    model.selectedBand = 0
                    model.clampSelection()
                }
                // Saved at once rather than later, so the removal persists even if the app stops
                // before the timer fires.
                model.saveStateNow()
                // Deleting the same id twice cancels the earlier timer, so only one expiry job
                // runs per id.
                deleteTimers[id]?.cancel()
                deleteTimers[id] = model.scope.launch { model.expireDeleted(id) }
            }
            Unit
        }
        1 -> {
            val preferences = first as SharedPreferences
            val state = second as MutableState<Boolean>
            preferences.edit().putBoolean("playBetaNever", true).apply()
            state.value = false
            Unit
        }
        // Maps the pager's settled page through the captured function; kind 3 does the same with
        // the target page.
        2 -> (first as (Int) -> Int)((second as PagerState).settledPage)
        3 -> (first as (Int) -> Int)((second as DefaultPagerState).targetPage)
        4 -> {
            val confirm = first as KFunction0<*>
            (second as MutableState<Any?>).value =
                Pair("Write band 1 gain -0.5 dB to the DAC and save it to its flash?", confirm)
            Unit
        }
        5 -> {
            val action = first as () -> Unit
            (second as MutableState<Any?>).value = null
            action()
            Unit
        }
        6 -> {
            val context = first as Context
            val url = second as String
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Throwable) {
            }
            Unit
        }
        7 -> {
            val setting = first as DacSetting
            (second as MutableState<Any?>).value = setting.id
            Unit
        }
        8 -> {
            val state = first as MutableState<(Side) -> Unit>
            val action = second as RowAction
            // The row is reset to Side.NONE before its action runs; true is returned to report the
            // action as handled.
            state.value(Side.NONE)
            action.run.invoke()
            true
        }
        9 -> {
            (first as (RowAction) -> Unit)(second as RowAction)
            Unit
        }
        10 -> {
            val ui = first as ResetUi
            val controller = second as DeviceController
            // A dismissal from the confirm step returns the controller to Idle only if it is still
            // confirming, so a reset already in progress is left alone.
            if (ui == Confirm) {
                if (controller.resetUi == Confirm) {
                    controller.resetUi = Idle
                }
            } else {
                controller.dismissFactoryReset()
            }
            Unit
        }
        11 -> {
            val model = first as AppModel
            val done = second as () -> Unit
            // Creates a new profile with one PEAK band built from fixed values, then calls done.
            model.create(listOf(Band(AppModel.bandId(), FilterType.PEAK, 1000.0, 0.0, 0.71, true)), null)
            done()
            Unit
        }
        12 -> {
            val launcher = first as ManagedActivityResultLauncher<Array<String>, *>
            (second as MutableState<Any?>).value = null
            // Clears the state, then opens the document picker limited to these MIME types; the
            // last entry accepts any file.
            launcher.launch(arrayOf("text/plain", "application/octet-stream", "*/*"))
            Unit
        }
        13 -> {
            val actions = first as TuneActions
            val param = second as Param
            val sender = actions.sender
            val state = actions.sheetDelegate
            // The sheet opens only inside the callback given to leaveAb, so the A/B mode is left
            // first.
            sender.leaveAb { state.value = Sheet.Value(param) }
            Unit
        }
        14 -> {
            val actions = first as TuneActions
            val id = (second as Profile).id
            val sender = actions.sender
            val state = actions.sheetDelegate
            sender.leaveAb { state.value = Sheet.Edit(id) }
            Unit
        }
        // The other kind built a JSON names map inside the serialization library.
        else -> throw IllegalArgumentException("No body for kind $kind")
    }
}
