package io.github.talvinor.contour.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import io.github.talvinor.contour.MainActivity
import io.github.talvinor.contour.inTouchMode
import io.github.talvinor.contour.stubs.StandInConnection
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** The app started from MainActivity in touch mode and past the play-beta board; no stand-in DAC is left for the next test. */
abstract class AppPageTest {
    @get:Rule(order = 0)
    val touch = inTouchMode()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    protected val model get() = rule.activity.model

    @Before
    fun pastTheBoard() {
        rule.waitUntil(20_000) { !model.loading }
        rule.onNodeWithTag("play_beta_later").performClick()
    }

    @After
    open fun detach() {
        StandInConnection.dac = null
    }
}
