/*
 * Checks that NativeHidReports.shapeOf reads report sizes from a HID report descriptor, and that
 * qualify rejects a shape unfit for a device family. For FiiO that means output reports that are
 * too short, or input and output kinds of one report ID split across two collections.
 */
package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.DeviceTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NativeHidReportsTest {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** A vendor collection with report 7: 63 bytes in, [outBytes] bytes out. */
    private fun descriptor(outBytes: Int, secondCollection: Boolean = false) = bytes(
        0x06, 0x00, 0xFF, 0x09, 0x01, 0xA1, 0x01,
        0x85, 0x07, 0x75, 0x08, 0x95, 63, 0x09, 0x01, 0x81, 0x02,
        *(if (secondCollection) intArrayOf(0xC0, 0xA1, 0x01, 0x85, 0x07) else intArrayOf()),
        0x95, outBytes, 0x09, 0x01, 0x91, 0x02,
        0xC0,
    )

    @Test
    fun readsTheReportSizesAndQualifiesThemForTheFamily() {
        val fiio = DeviceTarget.byRecord.getValue("fiio-ka15")
        val shape = NativeHidReports.shapeOf(descriptor(63))
        // The raw size is the 63 declared bytes plus 1 byte for the report ID, both in and out.
        assertEquals(64, shape.rawSize(7, NativeHidReports.Kind.INPUT))
        assertEquals(64, shape.rawSize(7, NativeHidReports.Kind.OUTPUT))
        shape.qualify(fiio, 7)
        // FiiO needs 38 bytes out with the ID
        assertThrows(IllegalArgumentException::class.java) { NativeHidReports.shapeOf(descriptor(36)).qualify(fiio, 7) }
        // both kinds must belong to one collection
        assertThrows(IllegalArgumentException::class.java) { NativeHidReports.shapeOf(descriptor(63, true)).qualify(fiio, 7) }
        // A lone report ID item without its data byte cannot be read, so shapeOf throws.
        assertThrows(IllegalArgumentException::class.java) { NativeHidReports.shapeOf(bytes(0x85)) }
    }
}
