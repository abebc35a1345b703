/*
 * Calls ApplyParamAction directly, as the value sheet's Done does, against an AppModel targeting
 * DeviceTarget.MICRO with a single flat profile. done builds the sheet's text, error and shown
 * state, runs the action for the preamp or for band 0, and returns whether the sheet was dismissed
 * together with the resolved error text.
 */
package io.github.talvinor.contour.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.sheets.ApplyParamAction
import io.github.talvinor.contour.ui.tune.Param
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The value sheet's Done: a preamp the DAC refuses names the nearest one it takes; a band value is clamped. */
@RunWith(RobolectricTestRunner::class)
class ApplyParamActionTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Loading is cleared and the MICRO target set before newFlatProfile runs, so the action has
     * device limits to check against and a current profile for done to read.
     */
    private val model = AppModel(context, AppModel.Names("From the DAC") { "Profile $it" }, MainScope()).apply {
        loading = false
        protocol = DeviceTarget.MICRO
        newFlatProfile(this)
    }

    private fun done(param: Param, typed: String, opened: String = ""): Pair<Boolean, String?> {
        var dismissed = false
        val value = mutableStateOf(TextFieldValue(typed))
        val error = mutableStateOf<UiText?>(null)
        val shown = mutableStateOf(false)
        val profile = model.current!!
        // The preamp has no band, so its binding is null. Band parameters bind index 0 together
        // with that band's id.
        val bind = if (param == Param.PREAMP) null else 0 to profile.bands[0].id
        // The Triple carries the profile id, the band binding and the text the sheet opened with,
        // which is blank by default.
        ApplyParamAction(model, Triple(profile.id, bind, opened), { dismissed = true }, param, value, error, shown).invoke()
        return dismissed to error.value?.resolve(context)
    }

    @Test
    fun aRefusedPreampNamesTheNearestValueTheDacTakes() {
        // 40 dB is refused: the sheet stays open and the error names the nearest value the DAC
        // takes. Then -3 is accepted and dismisses the sheet, and a word fails to parse.
        val (dismissed, error) = done(Param.PREAMP, "40")
        assertFalse(dismissed)
        assertTrue(error, error!!.contains("nearest value it takes is"))
        val (ok, _) = done(Param.PREAMP, "-3")
        assertTrue(ok)
        assertEquals(-3.0, model.current!!.preampDb!!, 0.0)
        assertEquals("Enter a number.", done(Param.PREAMP, "loud").second)
    }

    @Test
    fun aBandValueIsClampedToTheDacsRange() {
        // A gain of 40 is accepted, not refused, and is clamped to MICRO's gainMaxDb.
        assertTrue(done(Param.GAIN, "40").first)
        assertEquals(DeviceTarget.MICRO.caps.gainMaxDb, model.current!!.bands[0].gainDb, 0.0)
    }
}

/** A current profile of one flat band, as the new-profile sheet makes it. */
private fun newFlatProfile(model: AppModel) = io.github.talvinor.contour.model.AppModelLambda2(model, {}, 11).invoke()
