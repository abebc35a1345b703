// SuspendLambda and the Compose selection and tooltip types are internal to their libraries.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package io.github.talvinor.contour

import android.util.Log
import android.view.textclassifier.TextClassificationContext
import android.view.textclassifier.TextClassificationManager
import androidx.compose.foundation.text.selection.PlatformSelectionBehaviorsImpl
import androidx.compose.material3.TooltipStateImpl
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.HistoryFile
import io.github.talvinor.contour.model.SavedState
import java.util.UUID
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * One suspend lambda class carries four bodies chosen by kind. Kind 0 applies review extras on a
 * MainActivity, 1 opens a text classification session for a selection behaviour, 2 dismisses a
 * tooltip, and any other kind loads saved state and profiles for an AppModel. The arity 2 given to
 * SuspendLambda matches the two-argument function type it implements.
 */
class MainActivityOnCreateCoroutine(
    private val kind: Int,
    private val target: Any,
    completion: kotlin.coroutines.Continuation<Any?>?,
) : SuspendLambda(2, completion), (Any?, Any?) -> Any? {
    /**
     * Ignores value and builds a fresh instance with the same target bound to the new
     * continuation. Any kind above 2 becomes 3, and the cast throws ClassCastException when target
     * does not match the kind.
     */
    override fun create(value: Any?, content: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<Unit> {
        when (kind) {
            0 -> return MainActivityOnCreateCoroutine(0, target as MainActivity, content as kotlin.coroutines.Continuation<Any?>)
            1 -> return MainActivityOnCreateCoroutine(1, target as PlatformSelectionBehaviorsImpl, content as kotlin.coroutines.Continuation<Any?>)
            2 -> return MainActivityOnCreateCoroutine(2, target as TooltipStateImpl, content as kotlin.coroutines.Continuation<Any?>)
            else -> return MainActivityOnCreateCoroutine(3, target as AppModel, content as kotlin.coroutines.Continuation<Any?>)
        }
    }

    /**
     * Creates a fresh instance and runs its body once; no body contains a suspending call, so the
     * result comes back directly. Kinds 0 and 2 discard that result and yield Unit, while kind 1
     * returns the session and the load branch returns the state and profiles pair.
     */
    override fun invoke(value: Any?, content: Any?): Any? =
        when (kind) {
            0 -> (create(value, content as kotlin.coroutines.Continuation<*>) as MainActivityOnCreateCoroutine).invokeSuspend(Result.success(Unit)).let { Unit }
            1 -> (create(value, content as kotlin.coroutines.Continuation<*>) as MainActivityOnCreateCoroutine).invokeSuspend(Result.success(Unit))
            2 -> (create(value, content as kotlin.coroutines.Continuation<*>) as MainActivityOnCreateCoroutine).invokeSuspend(Result.success(Unit)).let { Unit }
            else -> (create(value, content as kotlin.coroutines.Continuation<*>) as MainActivityOnCreateCoroutine).invokeSuspend(Result.success(Unit))
        }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows when resumed with a failure, so no branch runs after an exception.
        @Suppress("UNUSED_EXPRESSION") result.getOrThrow()
        return when (kind) {
            0 -> {
                // Extras from the intent are applied only after the model has finished loading
                // without error; otherwise this branch does nothing.
                if (!(target as MainActivity).model.loading) {
                    if (!target.model.loadError) {
                        target.applyReviewExtras(target.intent, false)
                    }
                }
                Unit
            }
            1 -> {
                val impl = target as PlatformSelectionBehaviorsImpl
                val context = impl.context
                val selectedTextType = impl.selectedTextType
                val manager = context.getSystemService(TextClassificationManager::class.java)
                // Ordinal 0 maps to edittext and 1 to textview; any further ordinal throws rather
                // than guessing a widget type.
                val widgetType = when (selectedTextType.ordinal) {
                    0 -> "edittext"
                    1 -> "textview"
                    else -> throw NoWhenBranchMatchedException()
                }
                val classifierContext = TextClassificationContext.Builder(context.packageName, widgetType).build()
                // The manager is asserted non-null, so a missing system service throws
                // NullPointerException; the session is stored on impl before it is returned.
                val classifier = manager!!.createTextClassificationSession(classifierContext)
                impl.textClassificationSession = classifier
                classifier
            }
            2 -> {
                (target as TooltipStateImpl).dismiss()
                Unit
            }
            else -> {
                val model = target as AppModel
                model.beforeLoad()
                val store = model.store
                // Stops the load when the root is not a directory or cannot be listed.
                check(store.root.isDirectory && store.root.listFiles() != null) { "Cannot read app storage" }
                val stateFile = store.stateFile
                store.confined(stateFile, store.root)
                // A missing state file gives null state, which later allows seeding; a malformed
                // file throws from decodeFromString.
                val state = if (!stateFile.exists()) null else store.json.decodeFromString(SavedState.serializer(), stateFile.readText())
                if (state != null) {
                    (state.order + state.deletedIds + listOfNotNull(state.lastOpen, state.lastSent)).forEach(store::validate)
                    // Each id may appear once in order; for example [a, b, a] has size 3 but a set
                    // size of 2, so the load fails.
                    check(state.order.size == state.order.toSet().size) { "Duplicate ids in state order" }
                    // Every ordered id that is not deleted must have a profile file, so a missing
                    // file stops the load instead of silently dropping the id.
                    state.order.filter { it !in state.deletedIds }.forEach { id ->
                        check(store.profileFile(id).isFile) { "Missing profile $id; state preserved" }
                    }
                }
                // History is optional: any exception while reading it is logged and replaced by an
                // empty map, and entries whose keys fail safeId are dropped.
                model.loadedHistory = try {
                    val historyFile = store.historyFile
                    store.confined(historyFile, store.root)
                    if (historyFile.exists()) {
                        store.json.decodeFromString(HistoryFile.serializer(), historyFile.readText())
                            .profiles.filterKeys { store.safeId.matches(it) }
                    } else {
                        emptyMap()
                    }
                } catch (err: Exception) {
                    Log.w("ContourStore", "Edit history unreadable; starting empty", err)
                    emptyMap()
                }
                // With no state, deletedIds is empty, so every .json profile gets loaded.
                val loaded = state?.deletedIds.orEmpty().let { deletedIds ->
                    val dir = store.dir
                    deletedIds.forEach(store::validate)
                    val files = if (dir.exists()) {
                        // The canonical parent of the profiles directory must equal the canonical
                        // root, so a path resolving elsewhere stops the load.
                        check(dir.canonicalFile.parentFile == store.root.canonicalFile) { "Profiles path escapes app directory" }
                        dir.listFiles() ?: error("Cannot list profiles")
                    } else {
                        emptyArray()
                    }
                    // The file name minus .json is the id; deleted ids are skipped, and each
                    // remaining profile must carry the same id as its file name.
                    files.filter { it.name.endsWith(".json") }.mapNotNull { file ->
                        val id = file.name.removeSuffix(".json")
                        val profileFile = store.profileFile(id)
                        if (id in deletedIds) {
                            null
                        } else {
                            store.json.decodeFromString(Profile.serializer(), profileFile.readText()).also {
                                check(it.id == id) { "Profile id does not match file $id" }
                            }
                        }
                    }
                }
                // Without state, duplicate ids across the profile files fail the load; with state,
                // this check is skipped.
                check(state != null || loaded.size == loaded.map(Profile::id).toSet().size) { "Duplicate profile ids; library preserved" }
                // Without state, if every loaded profile is an original seed, their names must be
                // distinct, e.g. two seeds sharing one name fail.
                check(
                    state != null ||
                        !loaded
                            .all(model::isOriginalSeed)
                        || loaded.size == loaded.map(Profile::name).toSet().size,
                ) { "Duplicate seed roles; library preserved" }
                // Seeding happens only without state and when the library is empty or holds only
                // original seeds.
                val profiles = if (state == null && (loaded.isEmpty() || loaded.all(model::isOriginalSeed))) {
                    val now = System.currentTimeMillis()
                    // Each example gets a 13-character random id prefix, the name at the same
                    // index in model.names, fresh band ids and the timestamps now and now plus
                    // index. model.names must therefore be at least as long as EXAMPLES.
                    val seeds = AppModel.EXAMPLES.mapIndexed { index, (title, bands) ->
                        Profile(
                            UUID.randomUUID().toString().take(13),
                            model.names[index],
                            "",
                            title,
                            bands.map { band -> band.copy(id = AppModel.bandId()) },
                            null,
                            now,
                            now + index,
                        )
                    }
                    // Save only seeds whose name is not in the library yet, then return the library's copy of each seed.
                    var withSeedIds = loaded
                    for (seed in seeds) {
                        if (withSeedIds.none { existing -> existing.name == seed.name }) {
                            store.save(seed)
                            withSeedIds = withSeedIds + seed
                        }
                    }
                    // Each seed is replaced by the library copy with the same name, so an existing
                    // seed keeps its id; first cannot fail because the loop above adds any name
                    // that is missing.
                    seeds.map { seed -> withSeedIds.first { existing -> existing.name == seed.name } }
                } else {
                    loaded
                }
                // Yields the saved state, which may be null, together with the profile list.
                state to profiles
            }
        }
    }
}
