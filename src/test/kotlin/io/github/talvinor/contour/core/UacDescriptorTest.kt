package io.github.talvinor.contour.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UacDescriptorTest {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** A UAC1 configuration: USB streaming in (1) -> feature unit (2, master mute + volume) -> speaker out (3). */
    private val uac1 = bytes(
        9, 2, 0, 0, 2, 1, 0, 0x80, 50,
        9, 4, 0, 0, 0, 1, 1, 0, 0,
        9, 36, 1, 0, 1, 0, 0, 1, 1,
        12, 36, 2, 1, 1, 1, 0, 0, 2, 3, 0, 0,
        10, 36, 6, 2, 1, 1, 3, 0, 0, 0,
        9, 36, 3, 3, 1, 3, 0, 2, 0,
    )

    @Test
    fun findsThePlaybackPathAndItsFeatureUnitControls() {
        val ac = Proven.parse(uac1)!!
        assertEquals(0, ac.interfaceNumber)
        assertEquals(0x0100, ac.bcdAdc)
        assertEquals(listOf(listOf(1, 2, 3)), ac.playbackPaths())
        val fu = ac.playbackFeatureUnits().single()
        // channel 0 has mute and volume; the channels without controls are dropped
        assertEquals(listOf(UacDescriptor.Channel(0, 1, 1)), fu.channels)
        assertEquals("FU 0x02 src 0x01 controls 00000003", ac.describeChannel(2))
        assertEquals("OT 0x03 type 0x0301 src 0x02", ac.describeChannel(3))
        assertEquals("0x09", ac.describeChannel(9))
        // no audio control interface, or a descriptor cut short, gives no units
        assertNull(Proven.parse(bytes(9, 2, 0, 0, 1, 1, 0, 0x80, 50)))
        assertEquals(emptyList<UacDescriptor.Unit>(), Proven.parse(uac1.copyOf(30))!!.units)
    }
}
