/*
 * Checks how AppModel keeps its library on disk across loads: the examples seeded on first start,
 * a copy set aside before an older library is read, a state file that fails to parse, and a
 * history file that fails to parse. Each test writes in one withModel block and reads back in a
 * fresh one.
 */
package io.github.talvinor.contour.model

import io.github.talvinor.contour.withLoadedModel
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppModelStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun withModel(block: suspend CoroutineScope.(AppModel) -> Unit) = withLoadedModel(context, block)

    @Test
    fun firstStartSeedsTheExamplesAndARestartReadsTheLibraryBack() {
        var id = ""
        withModel { model ->
            assertEquals(AppModel.EXAMPLES.size, model.profiles.size)
            // Index 1 is both renamed and chosen, so the restart shows the name and currentId
            // coming back together.
            id = model.profiles[1].id
            model.update(id) { it.copy(name = "Mine") }
            model.choose(id, true)
            model.saveStateNow()
        }
        withModel { model ->
            assertEquals(AppModel.EXAMPLES.size, model.profiles.size)
            assertEquals("Mine", model.byId(id)?.name)
            assertEquals(id, model.currentId)
        }
    }

    @Test
    fun aLibraryFromBeforeV1IsCopiedAsideOnceBeforeItIsRead() {
        var ids = emptyList<String>()
        withModel { model ->
            ids = model.profiles.map { it.id }
            model.saveStateNow()
        }
        val backup = File(context.getExternalFilesDir(null), "backup/2026-09-25-before-v1")
        // Deleting the backup folder before the second load makes that load copy the library aside
        // again. The copy is expected to hold one JSON file per profile id, with a state.json
        // beside them.
        backup.deleteRecursively()
        withModel { model -> assertEquals(ids, model.profiles.map { it.id }) }
        assertEquals(ids.map { "$it.json" }.toSet(), File(backup, "profiles").list()!!.toSet())
        assertTrue(File(backup, "state.json").isFile)
    }

    @Test
    fun aBrokenStateFileKeepsTheLibraryUntouched() {
        withModel { it.saveStateNow() }
        val state = File(context.filesDir, "state.json")
        // With state.json unparsable, the load sets loadError and shows no profiles. It leaves the
        // file byte for byte as it was, so the broken state is not overwritten.
        state.writeText("{ not json")
        withModel { model ->
            assertTrue(model.loadError)
            assertTrue(model.profiles.isEmpty())
        }
        assertEquals("{ not json", state.readText())
    }

    @Test
    fun aBrokenHistoryStartsEmpty() {
        withModel { model ->
            model.update(model.profiles[0].id) { it.copy(preampDb = -3.0) }
            model.saveStateNow()
        }
        File(context.filesDir, "history.json").writeText("[")
        withModel { model ->
            assertEquals(AppModel.EXAMPLES.size, model.profiles.size)
            assertTrue(model.history.values.all { it.undo.isEmpty() })
        }
    }
}
