package io.github.talvinor.contour.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import io.github.talvinor.contour.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryPageTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val model get() = rule.activity.model

    @Before
    fun pastTheBoard() {
        rule.waitUntil(20_000) { !model.loading }
        rule.onNodeWithTag("play_beta_later").performClick()
        rule.mainClock.advanceTimeBy(1_000)
    }

    @Test
    fun tappingAProfileMakesItCurrent() {
        val second = model.profiles[1]
        rule.onNodeWithTag("row_" + second.id).performClick()
        rule.waitForIdle()
        assertEquals(second.id, model.currentId)
    }

    @Test
    fun aFullSwipeArchivesTheProfileAndUndoBringsItBack() {
        val first = model.profiles[0]
        rule.onNodeWithTag("row_" + first.id).performTouchInput { swipeLeft(startX = right - 1f, endX = left + 1f) }
        rule.waitUntil(5_000) { model.byId(first.id)?.archived == true }
        rule.onNodeWithText("Undo").performClick()
        rule.waitUntil(5_000) { model.byId(first.id)?.archived == false }
        assertFalse(model.byId(first.id)!!.archived)
    }

    @Test
    fun theArchiveSectionOpensAndRestoresAProfile() {
        val first = model.profiles[0]
        model.update(first.id) { it.copy(archived = true) }
        rule.onNodeWithTag("archive_header").performClick()
        rule.onNodeWithTag("row_" + first.id).performTouchInput { swipeLeft(startX = right - 1f, endX = left + 1f) }
        rule.waitUntil(5_000) { model.byId(first.id)?.archived == false }
        assertTrue(rule.activity.getSharedPreferences("ui", 0).getBoolean("archiveOpen", false))
    }
}
