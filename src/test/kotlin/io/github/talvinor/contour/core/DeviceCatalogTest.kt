/*
 * Checks three things. Every generated USB id record is recognised by target() as its own
 * DeviceTarget. Recognition also needs the product name where a record asks for it. DacWrite
 * admits a setting write only when the setting is listed in the FiioCatalog tables, and a value
 * only when it lies in the listed range.
 */
package io.github.talvinor.contour.core

import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.core.native_.DacWrite
import io.github.talvinor.contour.core.native_.FiioCatalog
import io.github.talvinor.contour.stubs.StandInUsb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceCatalogTest {
    /**
     * Every recognition case goes through this helper as a vendor id, a product id and a product
     * name; a null name lets a case check a record that needs the name.
     */
    private fun usb(vendorId: Int, productId: Int, productName: String?) = StandInUsb.device(vendorId, productId, productName)

    @Test
    fun everyRecordIsRecognisedAsItsTarget() {
        // Gives the expected family for each record id; its key set also serves as the complete
        // list of record ids, which is compared with the generated list just below.
        val families = mapOf(
            "crinear-protocol-micro" to DeviceTarget.Family.WALKPLAY, "crinear-protocol-max" to DeviceTarget.Family.WALKPLAY,
            "trn-black-pearl" to DeviceTarget.Family.WALKPLAY, "fiio-ka15" to DeviceTarget.Family.FIIO,
            "fiio-k13-r2r" to DeviceTarget.Family.FIIO, "snowsky-melody" to DeviceTarget.Family.FIIO,
            "snowsky-tiny-a" to DeviceTarget.Family.FIIO, "moondrop-dawn-pro-2" to DeviceTarget.Family.MOONDROP,
            "kiwi-ears-allegro-mini" to DeviceTarget.Family.KT_MICRO, "moondrop-echo-a" to DeviceTarget.Family.WALKPLAY_READ_ONLY,
        )
        // Set equality fails as soon as a record is added to or dropped from GeneratedDevices
        // without this map being updated; a record id repeated in USB_IDS collapses in toSet.
        assertEquals(families.keys, GeneratedDevices.USB_IDS.map { it.recordId }.toSet())
        for (id in GeneratedDevices.USB_IDS) {
            // Each generated id triple is fed back through the recogniser. assertSame needs the
            // very object held in byRecord, not an equal copy, and it uses the record id as its
            // failure message.
            val target = target(usb(id.vendorId, id.productId, id.productName))
            assertSame(id.recordId, DeviceTarget.byRecord.getValue(id.recordId), target)
            assertEquals(id.recordId, families.getValue(id.recordId), target!!.family)
        }
        assertEquals(8, DeviceTarget.MICRO.caps.bands)
        assertEquals(10, DeviceTarget.MAX.caps.bands)
        assertEquals(-10.0, DeviceTarget.TRN.caps.gainMinDb, 0.0)
        // This is list equality, so the KA15 settings must keep this order as well as these ids.
        assertEquals(
            listOf("volume", "volume-steps", "balance", "filter", "output", "dre", "uac", "brightness", "screen-off", "rotation", "language"),
            DeviceTarget.byRecord.getValue("fiio-ka15").settings.map { it.id },
        )
    }

    @Test
    fun recognitionNeedsTheIdsAndTheNameWhereTheRecordAsksForIt() {
        // Unknown ids give null even with a familiar name; the next two cases give null for known
        // ids when the name is wrong or missing.
        assertNull(target(usb(0x1234, 0x5678, "DAWN PRO2")))
        assertNull(target(usb(13784, 285, "SOMETHING ELSE")))
        assertNull(target(usb(13784, 285, null)))
        assertSame(DeviceTarget.byRecord["kiwi-ears-allegro-mini"], target(usb(12722, 273, "Kiwi Ears Allegro Mini")))
        // the Micro record matches by ids alone, whatever the name
        assertSame(DeviceTarget.MICRO, target(usb(13058, 49679, "anything")))
    }

    @Test
    fun aSettingWriteIsAdmittedAsItsTableSays() {
        val ka15 = FiioCatalog.KA15
        val volume = ka15.settings.first { it.id == "volume" }
        // An admitted setting returns an Int. For the KA15 volume it is 2, the same index at which
        // NativeSessionTest finds the written volume in the DAC's settings.
        assertEquals(2, DacWrite.checkSetting(ka15, volume))
        DacWrite.checkValue(volume, 120)
        // 120 passes and 121 throws, so 120 is the inclusive upper bound for volume.
        assertThrows(IllegalArgumentException::class.java) { DacWrite.checkValue(volume, 121) }
        // USB AUDIO (0x20) re-enumerates the DAC: read only
        assertThrows(IllegalArgumentException::class.java) { DacWrite.checkSetting(ka15, ka15.settings.first { it.id == "uac" }) }
        // the K13 lists no settings
        assertThrows(IllegalArgumentException::class.java) { DacWrite.checkSetting(FiioCatalog.K13, volume) }
        val balance = ka15.settings.first { it.id == "balance" }
        DacWrite.checkValue(balance, -12)
        // For balance, -12 passes and 13 throws; for filter, 4 passes and 5 throws.
        assertThrows(IllegalArgumentException::class.java) { DacWrite.checkValue(balance, 13) }
        val filter = ka15.settings.first { it.id == "filter" }
        DacWrite.checkValue(filter, 4)
        assertThrows(IllegalArgumentException::class.java) { DacWrite.checkValue(filter, 5) }
    }
}
