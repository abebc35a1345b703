package io.github.talvinor.contour

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class MainActivityTest {
    @Test
    fun theAppStartsAndLoadsItsLibrary() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!activity.model.loading) return@repeat
            Thread.sleep(20)
        }
        assertFalse(activity.model.loading)
        assertFalse(activity.model.loadError)
        assertEquals(activity.model.profiles[0].id, activity.model.currentId)
    }
}
