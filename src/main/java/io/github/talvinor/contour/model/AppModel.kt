package io.github.talvinor.contour.model

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.node.LayoutNodeLambda3
import io.github.talvinor.contour.MainActivityOnCreateCoroutine
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.fit
import io.github.talvinor.contour.usb.Link
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.sheets.ProfileSheetAction
import io.github.talvinor.contour.ui.sheets.Sheet
import java.io.File
import java.util.UUID
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The library of profiles, the one being edited, its history, and saving all of it to the app's files. */
class AppModel(
    val context: Context,
    val names: Names,
    val scope: CoroutineScope,
    val store: Store = Store(context.filesDir),
) {
    /** The default names: the subtitle of profiles made from a DAC and the nth generated name. */
    class Names(val subtitle: String, private val nth: (Int) -> String) {
        fun name(n: Int): String = nth(n)

        /** The name of the seed at [index]. */
        operator fun get(index: Int): String = name(index + 1)
    }

    /** Where the library lives: a state file, a history file and one JSON file per profile. */
    class Store(val root: File) {
        val stateFile = File(root, "state.json")
        val historyFile = File(root, "history.json")
        val dir = File(root, "profiles")
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        val safeId = Regex("[A-Za-z0-9_-]{1,64}")

        /** Fails unless [file] lies directly in [root]. */
        fun confined(file: File, root: File) =
            check(file.canonicalFile.parentFile == root.canonicalFile) { "${file.name} escapes app storage" }

        fun validate(id: String) = require(safeId.matches(id)) { "Invalid profile id" }

        fun profileFile(id: String): File {
            validate(id)
            return File(dir, "$id.json")
        }

        fun save(profile: Profile) {
            dir.mkdirs()
            write(profileFile(profile.id), json.encodeToString(Profile.serializer(), profile))
        }

        /** Writes through a temporary file, so a crash leaves the old file whole. */
        fun write(file: File, text: String) {
            val temp = File(file.parentFile, ".${file.name}.tmp")
            temp.writeText(text)
            check(temp.renameTo(file)) { "Cannot write ${file.name}" }
        }
    }

    /** The profiles to write ([changes], null for a deletion) and the state that goes with them. */
    class WriteRequest(val changes: Map<String, Profile?>, val state: SavedState)

    var loading by mutableStateOf(true)
    var loadError by mutableStateOf(false)
    var saveError by mutableStateOf(false)
    var deleting by mutableStateOf(false)

    val profiles = mutableStateListOf<Profile>()
    var currentId by mutableStateOf<String?>(null)
    var selectedBand by mutableStateOf(0)
    var lastSentId: String? = null
    var seeded = true
    val history = mutableStateMapOf<String, ProfileHistory>()
    var loadedHistory: Map<String, ProfileHistory> = emptyMap()

    val deletedIds = mutableSetOf<String>()
    val deleted = mutableMapOf<String, Triple<Profile, Int, Boolean>>()
    val deleteTimers = mutableMapOf<String, Job>()
    var recentlyDeleted by mutableStateOf<Profile?>(null)
    val pendingDeletes = mutableMapOf<String, () -> Any?>()

    /** Profiles changed since the last write, null for a deleted one. */
    val dirty = mutableMapOf<String, Profile?>()
    var stateJob: Job? = null
    private var writeJob: Job? = null

    var notice by mutableStateOf<Notice?>(null)
    var graphNotice by mutableStateOf<Pair<UiText, Long>?>(null)
    var pageRequest by mutableStateOf<Int?>(null)

    /** The sheet open over the pages, or null. */
    val sheet = mutableStateOf<Sheet?>(null)

    fun closeSheet() {
        sheet.value = null
    }

    /** The pages asked for, one by one as they are asked. */
    val pageRequests: Flow<Int> get() = snapshotFlow { AppModelAction(5, this).invoke() as Int? }.filterNotNull()

    /** The DAC that edits are held to; the Protocol Micro until a DAC says otherwise. */
    var protocol by mutableStateOf(DeviceTarget.MICRO)

    val current: Profile? get() = AppModelAction(0, this).invoke() as Profile?
    val active: List<Profile> get() = profiles.filterNot { it.archived }

    /** Copies a library older than the v1 format aside once, before it is read. */
    fun beforeLoad() {
        LayoutNodeLambda3(context, 13).invoke()
    }

    /** The saved state and the profiles on disk, the examples seeded on a first start. */
    @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
    suspend fun readLibrary(context: Context): Pair<SavedState?, List<Profile>> =
        suspendCoroutineUninterceptedOrReturn<Any?> { MainActivityOnCreateCoroutine(3, this, null).invoke(Unit, it) }
            as Pair<SavedState?, List<Profile>>

    /** Whether [profile] is an example as first seeded, unedited. */
    fun isOriginalSeed(profile: Profile): Boolean {
        val index = EXAMPLES.indexOfFirst { it.first == profile.subtitle }
        return index >= 0 && profile.name == names[index] && profile.preampDb == null &&
            profile.bands.map { it.copy(id = "") } == EXAMPLES[index].second.map { it.copy(id = "") }
    }

    fun byId(id: String?): Profile? = profiles.firstOrNull { it.id == id }

    /** [profile] as last saved: its EQ as last sent when there is one. */
    fun savedProfile(profile: Profile): Profile =
        history[profile.id]?.sent?.let { profile.copy(bands = it.bands, preampDb = it.preampDb) } ?: profile

    /** Replaces profile [id] by [change]'s result, recording the old EQ for undo. */
    fun update(id: String?, change: (Profile) -> Profile) {
        val index = profiles.indexOfFirst { it.id == id }
        if (index < 0) return
        val old = profiles[index]
        val new = change(old)
        if (new == old) return
        val updated = new.copy(updatedMs = System.currentTimeMillis())
        profiles[index] = updated
        // A touch gesture records one undo entry per profile, the state before it began.
        if ((old.bands != new.bands || old.preampDb != new.preampDb) && !(gestureOpen && updated.id in gestureRecorded)) {
            record(updated.id, EqState(old.bands, old.preampDb))
            if (gestureOpen) gestureRecorded += updated.id
        }
        dirty[updated.id] = updated
        scheduleState()
    }

    fun create(bands: List<Band>, preampDb: Double?, name: String? = null, subtitle: String? = null, user: Boolean = false): Profile {
        val now = System.currentTimeMillis()
        val profile = Profile(
            UUID.randomUUID().toString().take(13), name ?: names.name(profiles.size + 1), null, subtitle,
            bands.map { if (it.id.isEmpty()) it.copy(id = bandId()) else it }, preampDb, now, now,
        )
        profiles.add(0, profile)
        history[profile.id] = ProfileHistory()
        dirty[profile.id] = profile
        choose(profile.id, user)
        return profile
    }

    /** Makes [id] the profile being edited; [user] when the user chose it. */
    fun choose(id: String, user: Boolean) {
        if (byId(id) == null) return
        if (currentId != id) selectedBand = 0
        currentId = id
        clampSelection()
        scheduleState()
    }

    @JvmName("selectBand")
    fun setSelectedBand(index: Int) {
        selectedBand = index
    }

    fun clampSelection() {
        val count = current?.bands?.size ?: 0
        selectedBand = selectedBand.coerceIn(0, (count - 1).coerceAtLeast(0))
    }

    /** [eq] is what the DAC now holds for profile [id]. */
    fun setSent(id: String, eq: EqState) {
        history[id] = (history[id] ?: ProfileHistory()).copy(sent = eq)
        sentRevision[id] = (sentRevision[id] ?: 0) + 1
        lastSentId = id
        saveStateNow()
    }

    /** Counts the changes of each profile's sent EQ, so an undo can tell a later one happened. */
    val sentRevision = mutableStateMapOf<String, Int>()

    /** What keeping the phone's EQ as the sent one did. */
    sealed class SentChange {
        object AlreadyThere : SentChange()
        object NoCheckpoint : SentChange()
        class Changed(val undo: () -> Any?) : SentChange()
    }

    /** Whether [profile] was sent and has changed since. */
    fun canRevertToSent(profile: Profile): Boolean =
        history[profile.id]?.sent?.let { it != EqState(profile.bands, profile.preampDb) } == true

    /** Pushes [state] onto profile [id]'s undo list (the newest 100 kept), clearing its redo. */
    fun record(id: String, state: EqState) {
        val h = history[id] ?: ProfileHistory()
        history[id] = h.copy(undo = (h.undo + state).takeLast(100), redo = emptyList())
    }

    /** Puts [state] into profile [id] without recording it; undo and redo do their own bookkeeping. */
    fun applyEq(id: String, state: EqState) {
        val index = profiles.indexOfFirst { it.id == id }
        if (index < 0) return
        val updated = profiles[index].copy(bands = state.bands, preampDb = state.preampDb, updatedMs = System.currentTimeMillis())
        profiles[index] = updated
        dirty[id] = updated
        clampSelection()
        scheduleState()
    }

    /** Set while a touch gesture is down; the profiles it changed are in [gestureRecorded]. */
    var gestureOpen = false
    val gestureRecorded = mutableSetOf<String>()

    // --- editing the current profile ---

    /** The current profile's stored preamp; null is the automatic one. */
    var preamp: Double?
        get() = current?.preampDb
        set(value) = update(currentId) { it.copy(preampDb = value) }

    /** A drag that ended without a value keeps what it set. */
    fun commitEdit() = scheduleState()

    /** Sets the preamp when the DAC takes it, on its step; false when refused. */
    fun setPreamp(db: Double): Boolean {
        val accepted = Ref.BooleanRef()
        update(currentId, PreampUpdate(accepted, this, db))
        return accepted.element
    }

    /** Replaces band [index] of the current profile; a null band changes nothing. */
    fun setBand(index: Int, band: Band?) {
        val id = currentId ?: return
        if (band == null) return
        val old = current?.bands?.getOrNull(index) ?: return
        @Suppress("UNCHECKED_CAST")
        update(id, AppModelLambda6(this, id, index, old.id) { _: Band -> band } as (Profile) -> Profile)
    }

    /** Gives the selected band filter [type]. */
    fun setType(type: FilterType) {
        val band = current?.bands?.getOrNull(selectedBand) ?: return
        setBand(selectedBand, band.copy(type = type))
    }

    fun selectType(type: FilterType) = setType(type)

    /** Adds a band at 1 kHz with [gainDb], of [type] or a peak, and selects it; none past the DAC's band count. */
    fun addBand(gainDb: Double, type: FilterType?) {
        val profile = current ?: return
        if (profile.bands.size >= protocol.caps.bands) return
        update(profile.id) { it.copy(bands = it.bands + Band(bandId(), type ?: FilterType.PEAK, 1000.0, gainDb, 0.71, true)) }
        selectedBand = profile.bands.size
    }

    fun deleteBand(index: Int) {
        update(currentId) { p -> p.copy(bands = p.bands.filterIndexed { i, _ -> i != index }) }
        clampSelection()
    }

    fun rename(id: String, name: String) = update(id) { it.copy(name = name) }

    fun setHeadphones(id: String, headphones: String) = update(id) { it.copy(headphones = headphones.ifBlank { null }) }

    fun selectIcon(id: String, key: String?) = update(id) { it.copy(icon = key) }

    /** A copy of profile [id] right after it, with its sent EQ. */
    fun duplicate(id: String) {
        ProfileSheetAction(this, id, {}, 0).invoke()
    }

    /** Flattens profile [id]: every band to 0 dB and the automatic preamp. */
    fun clear(id: String) = update(id, SenderProfileEdit(this))

    /** Makes [incoming]'s EQ a new profile, fitted to the DAC; sent at once when the DAC is connected and takes it. */
    fun importIncoming(incoming: Incoming, sender: Sender) {
        val eq = incoming.eq ?: return
        val fitted = fit(eq, protocol).first
        val profile = create(fitted.bands, fitted.preampDb, name = incoming.name, user = true)
        if (sender.device.link == Link.CONNECTED && protocol.issues(profile).isEmpty()) sender.sendProfile(this, profile)
    }

    /** Writes every profile and the state again, and waits for the write. */
    suspend fun syncAll() {
        for (profile in profiles) dirty[profile.id] = profile
        enqueueWrite()
        writeJob?.join()
    }

    fun clearNotice() {
        notice = null
    }

    fun preampAccepted(bands: List<Band>, preampDb: Double): Boolean = protocol.preampFits(bands, preampDb)

    /** The preamp shown for [profile]: its own, or the automatic one. */
    fun shownPreamp(profile: Profile): Double = profile.effectivePreampDb()

    /** A shelf's gain onto the DAC's step where the DAC holds shelves to a grid. */
    fun onShelfGrid(band: Band): Band = band

    // --- saving ---

    /** The state to write; a delete waiting for this write counts as done in it. */
    private fun savedState() = SavedState(
        profiles.map { it.id }, deletedIds + pendingDeletes.keys, currentId, lastSentId, selectedBand, seeded,
    )

    /** Writes the state soon, so a burst of edits makes one write. */
    fun scheduleState() {
        if (loading) return
        stateJob?.cancel()
        stateJob = scope.launch { writeAfterDelay() }
    }

    fun saveStateNow() {
        stateJob?.cancel()
        enqueueWrite()
    }

    fun retrySave() = enqueueWrite()

    /** Writes the changed profiles and the state on the IO dispatcher, one write after the other. */
    fun enqueueWrite() {
        if (loading || loadError) return
        val request = WriteRequest(dirty.toMap(), savedState())
        val previous = writeJob
        writeJob = scope.launch {
            previous?.join()
            val failed = Ref.BooleanRef()
            withContext(Dispatchers.IO) {
                failed.element = !runCatching {
                    for ((id, profile) in request.changes) {
                        if (profile != null) store.save(profile) else store.profileFile(id).delete()
                    }
                    store.write(store.stateFile, store.json.encodeToString(SavedState.serializer(), request.state))
                    store.write(store.historyFile, store.json.encodeToString(HistoryFile.serializer(), HistoryFile(history.toMap())))
                }.onFailure { android.util.Log.e("ContourStore", "Save failed", it) }.isSuccess
            }
            AppModelWork(0, failed, this@AppModel, request).run()
        }
    }

    /** Ends the undo time of a deleted profile: its file goes with the next write. */
    suspend fun expireDeleted(id: String) {
        delay(UNDO_MS)
        finishDelete(id)
    }

    fun finishDelete(id: String) {
        deleteTimers.remove(id)?.cancel()
        if (deleted.remove(id) == null) return
        if (recentlyDeleted?.id == id) recentlyDeleted = null
        history.remove(id)
        dirty[id] = null
        saveStateNow()
    }

    /** Puts the last deleted profile back where it was. */
    fun undoDelete() {
        recentlyDeleted?.let { restore(it) }
    }

    fun restore(profile: Profile) {
        val (kept, index, wasCurrent) = deleted.remove(profile.id) ?: return
        deleteTimers.remove(profile.id)?.cancel()
        deletedIds.remove(profile.id)
        profiles.add(index.coerceAtMost(profiles.size), kept)
        if (wasCurrent) currentId = kept.id
        if (recentlyDeleted?.id == profile.id) recentlyDeleted = null
        saveStateNow()
    }

    /** Drops a delete that waits for its state write, keeping the profile. */
    fun cancelPending(profile: Profile) {
        pendingDeletes.remove(profile.id)
        deleting = pendingDeletes.isNotEmpty()
    }

    companion object {
        const val UNDO_MS = 5000L

        /** The example profiles seeded on first start: a title and its bands. */
        val EXAMPLES: List<Pair<String, List<Band>>> = listOf(
            "Flat" to listOf(Band("", FilterType.PEAK, 1000.0, 0.0, 0.71, true)),
            "Bass boost" to listOf(Band("", FilterType.LOW_SHELF, 105.0, 4.0, 0.71, true)),
            "Vocal clarity" to listOf(
                Band("", FilterType.PEAK, 250.0, -2.0, 1.0, true),
                Band("", FilterType.PEAK, 3000.0, 2.0, 1.41, true),
            ),
        )

        fun bandId(): String = UUID.randomUUID().toString().take(8)

        /** A pass filter carries no gain. */
        fun passGainZero(band: Band): Band =
            if (band.type == FilterType.LOW_PASS || band.type == FilterType.HIGH_PASS) band.copy(gainDb = 0.0) else band

        fun isClear(profile: Profile): Boolean = profile.bands.all { !it.enabled || it.gainDb == 0.0 } && (profile.preampDb ?: 0.0) == 0.0
    }
}

/** What the library keeps besides the profiles: their order, deletions, the last open and last sent. */
@Serializable
data class SavedState(
    val order: List<String> = emptyList(),
    val deletedIds: Set<String> = emptySet(),
    val lastOpen: String? = null,
    val lastSent: String? = null,
    val lastBand: Int = 0,
    val seeded: Boolean = true,
)

/** The edit history of every profile, by id. */
@Serializable
class HistoryFile(val profiles: Map<String, ProfileHistory>)
