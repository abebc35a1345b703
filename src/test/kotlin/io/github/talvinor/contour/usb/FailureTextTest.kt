/*
 * Checks how FailureText.of turns an exception into one line resolved with the app's resources.
 * Messages with certain wording get fixed strings, checked in order, and the refusal message is
 * shown as it stands. An exception with no message gets the generic string. An AppFailure shows
 * its own text, but its log text on the PERF channel.
 */
package io.github.talvinor.contour.usb

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.BuildChannel
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.ui.UiText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class FailureTextTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun shown(e: Exception) = FailureText.of(e).resolve(context)

    @Test
    fun eachFailureGetsOneLineInOrder() {
        assertEquals(context.getString(R.string.failure_no_answer), shown(IOException("Native request timed out or returned invalid state")))
        // the first matching wording wins: a slot switch that timed out is about the slot
        assertEquals(context.getString(R.string.failure_slot), shown(IllegalStateException("slot switch timed out")))
        assertEquals(context.getString(R.string.failure_mismatch), shown(IOException("band 3 reads back 2")))
        assertEquals(context.getString(R.string.failure_gone), shown(IllegalStateException("DAC SESSION CHANGED; reconnect and retry")))
        assertEquals("Refused: nothing was sent", shown(IllegalArgumentException("Refused: nothing was sent")))
        assertEquals(context.getString(R.string.failure_generic), shown(RuntimeException()))
        assertEquals("own", shown(AppFailure(UiText.Plain("own"), "log")))
        // Proven.channel is shared state, so the finally block puts RELEASE back even if the
        // assertion fails, leaving later tests on release wording.
        Proven.channel = BuildChannel.PERF
        try {
            assertEquals("log", shown(AppFailure(UiText.Plain("own"), "log")))
        } finally {
            Proven.channel = BuildChannel.RELEASE
        }
    }
}
