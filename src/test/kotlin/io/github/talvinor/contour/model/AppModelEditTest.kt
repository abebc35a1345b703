/*
 * Exercises AppModel edits through withLoadedModel, which hands each block a loaded model. Where a
 * test calls withModel twice, the second call reads back what the first wrote with saveStateNow,
 * so that call closes the first block. The tests cover profile creation, renaming, duplication,
 * archiving and clearing; a delayed delete with undo; band and preamp undo and redo; the stored
 * sent EQ; and importing text or a file as a new profile.
 */
package io.github.talvinor.contour.model

import io.github.talvinor.contour.withLoadedModel
import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.ui.tune.TuneHistoryRedoAction
import io.github.talvinor.contour.ui.tune.TuneHistoryUndoAction
import io.github.talvinor.contour.usb.DeviceController
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppModelEditTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Binds withLoadedModel to this test's application context, so each test body receives an
     * AppModel inside a coroutine scope.
     */
    private fun withModel(block: suspend CoroutineScope.(AppModel) -> Unit) = withLoadedModel(context, block)

    @Test
    fun profilesAreCreatedRenamedDuplicatedArchivedAndClearedAndKeptAfterARestart() {
        var id = ""
        withModel { model ->
            AppModelLambda2(model, {}, 11).invoke()
            val flat = model.current!!
            id = flat.id
            assertEquals(FilterType.PEAK, flat.bands.single().type)
            model.rename(id, "Desk")
            // The band is edited before duplicate runs, so the copy is made from the edited
            // profile. The copy's recorded sent EQ is then expected to equal its bands.
            model.setBand(0, flat.bands[0].copy(gainDb = 5.0))
            model.duplicate(id)
            // The duplicate is expected directly after the original in profiles, and from the name
            // Desk it gets Desk 2.
            val copy = model.profiles[model.profiles.indexOfFirst { it.id == id } + 1]
            assertEquals("Desk 2", copy.name)
            assertEquals(copy.bands, model.history[copy.id]!!.sent!!.bands)
            assertEquals(id, model.currentId)
            // Archiving drops the copy from active while it stays in profiles, which the restart
            // check relies on when it finds it by name.
            model.update(copy.id) { it.copy(archived = true) }
            assertFalse(model.active.any { it.id == copy.id })
            // clear keeps the profile in the library, and AppModel.isClear then reports it
            // cleared.
            model.clear(id)
            assertTrue(AppModel.isClear(model.byId(id)!!))
            // choose makes the original current again before the state is saved, so the next load
            // can restore currentId.
            model.choose(id, true)
            model.saveStateNow()
        }
        // A fresh model reads what the first block saved: the rename, the current choice and the
        // copy's archived flag all survive.
        withModel { model ->
            assertEquals("Desk", model.byId(id)!!.name)
            assertEquals(id, model.currentId)
            assertTrue(model.profiles.single { it.name == "Desk 2" }.archived)
        }
    }

    @Test
    fun aDeleteCanBeUndoneAndLandsWhenItsTimeIsUp() {
        withModel { model ->
            val id = model.profiles[0].id
            // Storing AppModelLambda2(model, id, 0) under id in pendingDeletes arms the delete.
            // The loop waits up to 5 s for the profile to vanish, after which recentlyDeleted
            // names it.
            model.pendingDeletes[id] = AppModelLambda2(model, id, 0)
            model.saveStateNow()
            withTimeout(5000) { while (model.byId(id) != null) delay(10) }
            assertEquals(id, model.recentlyDeleted!!.id)
            // undoDelete puts the profile back at index 0, where it was before.
            model.undoDelete()
            assertEquals(id, model.profiles[0].id)
            // The delete is armed a second time and not undone, so after the block the profiles
            // directory is expected to hold one file fewer than the examples.
            model.pendingDeletes[id] = AppModelLambda2(model, id, 0)
            model.saveStateNow()
        }
        // The directory is listed between the two loads, so the count reflects what the first
        // model wrote and not what the next load does.
        val files = File(context.filesDir, "profiles").list()!!.toList()
        withModel { model ->
            assertEquals(AppModel.EXAMPLES.size - 1, model.profiles.size)
            assertEquals(AppModel.EXAMPLES.size - 1, files.size)
        }
    }

    @Test
    fun bandAndPreampEditsHoldToTheDacAndUndoAndRedo() {
        withModel { model ->
            val before = model.current!!
            model.setBand(0, before.bands[0].copy(gainDb = 4.0))
            // setPreamp reports whether the value is taken: -3.0 is accepted, and 40.0 is refused
            // and adds no undo step, as the undo count below shows.
            assertTrue(model.setPreamp(-3.0))
            assertFalse(model.setPreamp(40.0))
            // PreampModeUpdate with true sets the preamp to null. This is the third undoable step,
            // after the band edit and the -3 dB preamp.
            PreampModeUpdate(model, true).invoke(null)
            assertNull(model.current!!.preampDb)
            // Each undo steps back once. The first undo brings back -3 dB, and the next two undo
            // the preamp and the band, leaving the starting bands. Redo then reapplies the 4 dB
            // band.
            TuneHistoryUndoAction(model).invoke(false)
            assertEquals(-3.0, model.current!!.preampDb!!, 0.0)
            TuneHistoryUndoAction(model).invoke(false)
            TuneHistoryUndoAction(model).invoke(false)
            assertEquals(before.bands, model.current!!.bands)
            TuneHistoryRedoAction(model).invoke(false)
            assertEquals(4.0, model.current!!.bands[0].gainDb, 0.0)
        }
    }

    @Test
    fun theSentEqIsKeptAndRestored() {
        withModel { model ->
            val profile = model.current!!
            // setSent stores the EQ as last sent. canRevertToSent is false while the profile
            // matches it and becomes true once a band differs.
            model.setSent(profile.id, EqState(profile.bands, profile.preampDb))
            assertFalse(model.canRevertToSent(model.current!!))
            model.setBand(0, profile.bands[0].copy(gainDb = -6.0))
            assertTrue(model.canRevertToSent(model.current!!))
            val sent = model.history[profile.id]!!.sent!!
            // record stores the edited state before applyEq puts the sent EQ back. Afterwards the
            // bands equal the originals and there is nothing left to revert.
            model.record(profile.id, EqState(model.current!!.bands, model.current!!.preampDb))
            model.applyEq(profile.id, sent)
            assertEquals(profile.bands, model.current!!.bands)
            assertFalse(model.canRevertToSent(model.current!!))
        }
    }

    @Test
    fun anIncomingTextOrFileBecomesANewProfile() {
        // An APO-style text with a -2.5 dB preamp and a single peak filter at 250 Hz.
        val apo = "Preamp: -2.5 dB\nFilter 1: ON PK Fc 250 Hz Gain -3 dB Q 1.41\n"
        val file = File(context.cacheDir, "Warm.txt").apply { writeText(apo) }
        withModel { model ->
            val sender = Sender(DeviceController(context), this)
            // fromText names the profile with the given label. fromUri, used next, takes the name
            // from the file, so Warm.txt gives Warm. The two imports add two profiles to the
            // examples.
            model.importIncoming(fromText(apo, "Shared"), sender)
            assertEquals("Shared", model.current!!.name)
            assertEquals(250.0, model.current!!.bands[0].freqHz, 0.0)
            model.importIncoming(fromUri(context.contentResolver, Uri.fromFile(file)), sender)
            assertEquals("Warm", model.current!!.name)
            assertEquals(AppModel.EXAMPLES.size + 2, model.profiles.size)
            // Text that holds no filter lines parses to a null eq.
            assertTrue(fromText("no eq here", "x").eq == null)
        }
    }
}
