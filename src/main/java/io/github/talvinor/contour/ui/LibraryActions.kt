/*
 * Holds the library screen's actions, each of which writes to shared Compose state or to the model
 * instead of returning anything. The sheet, debug and licence actions only set mutable state that
 * the caller observes. archive updates the model and then launches undoable with a kind 2
 * ProfileLambda, which clears archived again. delete queues a pending deletion keyed by id.
 * overwriteSent stores the live EQ as the sent state and reports the result. syncAll only raises a
 * confirmation flag.
 */
package io.github.talvinor.contour.ui

import kotlinx.coroutines.launch
import io.github.talvinor.contour.ui.sheets.Sheet
import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.AppModelLambda0
import io.github.talvinor.contour.model.AppModelLambda2
import io.github.talvinor.contour.model.EqState
import io.github.talvinor.contour.model.ProfileHistory
import io.github.talvinor.contour.model.Sender

import kotlinx.coroutines.CoroutineScope

internal class LibraryActions(
    val sender: Sender,
    val sheet: MutableState<Sheet?>,
    val model: AppModel,
    private val confirmSync: MutableState<Boolean>,
    val snackbar: SnackbarHostState,
    val scope: CoroutineScope,
    val context: Context,
    private val service: MutableState<Boolean>,
    private val licences: MutableState<Boolean>,
) {
    /** Opens the edit sheet of profile [id]. */
    fun edit(id: String) {
        sheet.value = Sheet.Edit(id)
    }

    /** Opens the new-profile sheet. */
    fun create() {
        sheet.value = Sheet.New
    }

    fun openDebug() {
        service.value = true
    }

    fun openLicences() {
        licences.value = true
    }

    fun archive(profile: Profile) {
        val id = profile.id
        // The model changes synchronously, before the snackbar coroutine is launched.
        model.update(id) { it.copy(archived = true) }
        scope.launch {
            undoable(
                UiText.Res(R.string.library_archived, listOf(profile.name)), context, snackbar,
                ProfileLambda(model, profile, 2),
                {},
            )
        }
    }

    fun delete(profile: Profile) {
        val id = profile.id
        val pending = model.pendingDeletes
        val liveIndex = model.profiles.indexOfFirst {
            it.id == id
        }
        // Ids missing from profiles or already queued return early, so repeated taps never replace
        // a queued entry.
        if (liveIndex < 0 || pending.containsKey(id)) return
        pending[id] = AppModelLambda2(model, id, 0)
        // syncAll refuses to run while deleting is true, and the pending entry is saved at once.
        model.deleting = true
        model.saveStateNow()
    }

    fun overwriteSent(profile: Profile): Boolean {
        val id = profile.id
        val live = model.byId(id)?.let { EqState(it.bands, it.preampDb) }
        // With no live profile, or when the history's sent state already equals the live bands and
        // preamp, nothing is written and AlreadyThere is reported. Otherwise the new sent state is
        // saved immediately, and Changed carries the current revision and the previous value.
        val change: AppModel.SentChange = if (live == null) AppModel.SentChange.AlreadyThere else {
            val previous = (model.history[id] ?: ProfileHistory()).sent
            when {
                previous == live -> AppModel.SentChange.AlreadyThere
                else -> {
                    model.setSent(id, live)
                    model.saveStateNow()
                    AppModel.SentChange.Changed(
                        AppModelLambda0(
                            model,
                            id,
                            model.sentRevision[id],
                            previous,
                        ),
                    )
                }
            }
        }
        return sentChange(snackbar, scope, context, change, UiText.Res(R.string.library_saved, emptyList()))
    }

    fun syncAll() {
        if (
            !model.loading && !model.loadError && !model.deleting &&
            model.profiles.isNotEmpty()
        ) {
            confirmSync.value = true
        }
    }
}
