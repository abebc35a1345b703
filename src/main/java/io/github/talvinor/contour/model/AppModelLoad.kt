/*
 * Restores the library on startup by reading saved state and profiles off the main thread, then
 * rebuilding profile order, selection, history and deletion bookkeeping. If the read fails, it
 * sets loadError and returns early. Otherwise it clears loading, saves state, and queues a write
 * for any pending deletions. writeAfterDelay waits 400 ms before queueing a write.
 */
package io.github.talvinor.contour.model

import android.util.Log

import io.github.talvinor.contour.core.Profile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun AppModel.load() {
	val saved: Pair<SavedState?, List<Profile>>
	try {
		saved = withContext(Dispatchers.IO) { readLibrary(context) }
	} catch (e: Exception) {
		Log.e("ContourStore", "Library load failed", e)
		loadError = true
		loading = false
		return
	}
	val state = saved.first
	deletedIds.clear()
	deletedIds.addAll(state?.deletedIds ?: emptySet())
	val files = saved.second
	val order = state?.order ?: emptyList()
	// Saved order first (unknown ids last), then by name.
	val sorted = files.sortedWith(compareBy<Profile>({ p -> order.indexOf(p.id).let { if (it < 0) Int.MAX_VALUE else it } }, { p -> p.name }))
	profiles.clear()
	profiles.addAll(sorted)
	val lastOpen = state?.lastOpen
	// If the last-opened id is missing, this falls back to the first non-archived profile, or null
	// when there is none.
	currentId = if (lastOpen != null && sorted.any { it.id == lastOpen }) lastOpen else sorted.firstOrNull { !it.archived }?.id
	selectedBand = state?.lastBand ?: 0
	lastSentId = state?.lastSent
	seeded = state?.seeded ?: true
	// History belongs only to profiles that still exist.
	history.clear()
	history.putAll(loadedHistory.filterKeys { it in sorted.map { p -> p.id } })
	for (p in sorted) {
		// A profile without a recorded sent state gets its current bands and preamp as that
		// baseline.
		if (history[p.id]?.sent == null) history[p.id] = (history[p.id] ?: ProfileHistory()).copy(sent = EqState(p.bands, p.preampDb))
	}
	clampSelection()
	loading = false
	saveStateNow()
	// Re-surface any deletion whose .contour we couldn't remove last time.
	for (id in deletedIds) dirty[id] = null
	if (deletedIds.isNotEmpty()) enqueueWrite()
}


internal suspend fun AppModel.writeAfterDelay(){
	delay(400);
	enqueueWrite()
}
