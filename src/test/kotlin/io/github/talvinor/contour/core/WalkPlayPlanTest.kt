/*
 * Covers the WalkPlay family. DeviceProtocol.plan either accepts bands and a preamp as a Ready
 * plan or rejects them with every issue it finds. writeSequence turns a Ready plan into HID
 * reports that WalkPlay.parseBand reads back. ProtocolMicro turns registers read from the device
 * back into an EQ. WalkPlayResetBackup checks a reset copy and round-trips it through text.
 */
package io.github.talvinor.contour.core

import io.github.talvinor.contour.core.native_.WalkPlayProfiles
import io.github.talvinor.contour.core.native_.WalkPlayResetBackup
import io.github.talvinor.contour.core.native_.parseWalkPlay
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class WalkPlayPlanTest {
    private val peak = Band("b1", FilterType.PEAK, 1000.0, -3.5, 1.41, true)

    @Test
    fun plansEveryBandSlotAndEncodesItsWrites() {
        val shelf = Band("b2", FilterType.LOW_SHELF, 105.0, 4.0, 0.7, true)
        // Three bands go in, and the third one is disabled.
        val plan = DeviceProtocol.MICRO.plan(listOf(peak, shelf, peak.copy(id = "b3", enabled = false)), -2.5) as DevicePlan.Ready
        // The preamp of -2.5 dB becomes the whole-dB value -3.
        assertEquals(-3, plan.preampDb)
        // Every one of the Micro's 8 slots is planned, not just the 3 bands given.
        assertEquals(8, plan.bands.size)
        assertEquals(WalkPlay.Registers(0, 1000, 361, -896, 2), plan.bands[0].registers())
        // The disabled band in slot 2 is written as that slot's flat band, as are the unused slots
        // 3 to 7.
        assertEquals(DeviceProtocol.MICRO.flatBand(2).registers(), plan.bands[2].registers())
        val steps = DeviceProtocol.MICRO.writeSequence(plan, 1)
        // There are 11 steps: the 8 band reports come first, then 3 more reports, with the preamp
        // report at index 8.
        assertEquals(11, steps.size)
        // each band report reads back as the registers it writes
        plan.bands.forEachIndexed { i, write ->
            assertEquals(write.registers(), WalkPlay.parseBand(i, steps[i].report).registers)
            // Byte 36 of every band report carries the value passed as writeSequence's second
            // argument, 1 here.
            assertEquals(1, steps[i].report[36].toInt())
        }
        assertArrayEquals(WalkPlay.report(0x01, 0x03, 2, 0, -3), steps[8].report)
        // TRN saves with 01 01 instead of apply and save
        val trn = DeviceProtocol.TRN.writeSequence(DeviceProtocol.TRN.plan(listOf(peak), null) as DevicePlan.Ready, 0)
        assertArrayEquals(WalkPlay.report(0x01, 0x01, 0), trn.last().report)
    }

    @Test
    fun refusesWhatTheDeviceCannotTake() {
        // Eleven bands go in: nine peaks, one low-pass band and one peak at 30000 Hz with 11 dB
        // gain. The preamp is +2 dB.
        val rejected = DeviceProtocol.MICRO.plan(
            List(9) { peak.copy(id = "b$it") } + Band("b9", FilterType.LOW_PASS, 9000.0, 0.0, 0.7, true) +
                peak.copy(id = "b10", freqHz = 30000.0, gainDb = 11.0),
            2.0,
        ) as DevicePlan.Rejected
        // Every issue is collected in one pass, in this order: the band count, then each bad band
        // with its 1-based number, then the preamp. The first issue does not stop the check.
        assertEquals(
            listOf(
                "11 bands; CrinEar Protocol Micro accepts 8; no truncation",
                "Band 10: LOW_PASS is not supported by CrinEar Protocol Micro",
                "Band 11: 30000 Hz outside 20-20000 Hz",
                "Preamp 2 dB outside -30..0 dB range",
            ),
            rejected.issues,
        )
        // On MAX, a single -10.5 dB band is enough to reject the plan.
        assertTrue(DeviceProtocol.MAX.plan(listOf(peak.copy(gainDb = -10.5)), null) is DevicePlan.Rejected)
    }

    @Test
    fun importsTheDeviceBandsAndRefusesUnknownTypes() {
        val plan = DeviceProtocol.MICRO.plan(listOf(peak), -4.0) as DevicePlan.Ready
        val read = plan.bands.map { WalkPlay.DeviceBand(it.registers(), true, FilterType.PEAK) }
        // Reading back the planned registers gives the original band. Q only matches to 0.002,
        // because the value goes through register encoding.
        val eq = (ProtocolMicro.importExact(read, -4) as DacImport.Ready).eq
        assertEquals(1000.0, eq.bands[0].freqHz, 0.0)
        assertEquals(-3.5, eq.bands[0].gainDb, 0.0)
        assertEquals(1.41, eq.bands[0].q, 0.002)
        assertEquals(-4.0, eq.preampDb!!, 0.0)
        // matches compares the plan with raw registers and a whole-dB preamp, with no conversion
        // to bands.
        assertTrue(ProtocolMicro.matches(plan, read.map { it.registers }, -4))
        val odd = read.toMutableList().also { it[3] = WalkPlay.DeviceBand(WalkPlay.Registers(3, 100, 256, 0, 4), true, FilterType.LOW_PASS) }
        // An unknown type in list index 3 is reported with the 1-based number, as "Band 4", and
        // rejects the whole import.
        assertEquals(listOf("Band 4: type unsupported"), (ProtocolMicro.importExact(odd, -4) as DacImport.Rejected).issues)
    }

    @Test
    fun aResetBackupReadsBackFromItsText() {
        val micro = WalkPlayProfiles.micro
        val bands = (0 until 8).map { DeviceProtocol.MICRO.flatBand(it).registers() }
        val backup = WalkPlayResetBackup("micro", 1234L, "V1.2", 3, -2, bands, mapOf("mic" to 1), arrayListOf("balance"))
        // A backup holding all 8 flat bands and a preamp of -2 dB has no problems for the Micro
        // profile.
        assertEquals(emptyList<String>(), backup.problems(micro))
        // toText and parseWalkPlay round-trip to an equal backup, including the settings map and
        // the list.
        assertEquals(backup, parseWalkPlay(backup.toText()))
        assertEquals(listOf("The backup is of micro, not trn"), backup.problems(WalkPlayProfiles.trn))
        // This backup holds only 7 bands and a preamp of +3 dB. problems() reports both issues
        // rather than stopping at the first.
        val short = WalkPlayResetBackup("micro", 1L, "", 0, 3, bands.take(7), emptyMap(), arrayListOf())
        assertEquals(
            listOf("Expected all 8 bands, the backup holds 7", "The DAC holds a preamp of 3 dB, above the 0 dB Contour writes: it could not be written back"),
            short.problems(micro),
        )
        // A header followed by a malformed slot line throws, as does text without the header.
        assertThrows(IllegalArgumentException::class.java) { parseWalkPlay("contour-walkplay-reset-backup 1\nslot x\n") }
        assertThrows(IllegalArgumentException::class.java) { parseWalkPlay("hello") }
    }
}
