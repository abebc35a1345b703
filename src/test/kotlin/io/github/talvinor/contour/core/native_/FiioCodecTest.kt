/*
 * Checks FiioCodec for the KA15. planOnExplicitSend turns a profile into write frames for one USER
 * slot, the expected snapshot and read-only backup queries. The written helper replays those
 * frames as the DAC would keep them, so matches and importExact can be tried on the result. The
 * tests also cover setting query and reply frames, DacByteMatcher, and FiioResetBackup text and
 * problem checks.
 */
package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FiioCodecTest {
    private val codec = FiioCodec(FiioCatalog.KA15)
    private val profile = Profile(
        "p", "P", preampDb = -3.0,
        bands = listOf(Band("b1", FilterType.PEAK, 1000.0, -3.5, 1.41, true), Band("b2", FilterType.LOW_SHELF, 105.0, 4.0, 0.7, true)),
    )

    /**
     * Reads a signed big-endian 16-bit word. For example, bytes 0xFF and 0xFE give 0xFFFE, which
     * is -2 as a Short.
     */
    private fun word(data: List<Int>, at: Int) = ((data[at] shl 8) or data[at + 1]).toShort().toInt()

    /** What the DAC keeps of the plan's writes, read as the DAC would. */
    private fun written(plan: FiioWritePlan): FiioSnapshot {
        // Each payload starts with 0xAA 0x0A. Byte 4 is the command, byte 5 is the data length,
        // and the data starts at byte 6. A later count or preamp frame overwrites an earlier one,
        // and band frames append in order.
        var count = 0
        var preamp = 0
        val bands = ArrayList<FiioRegisters>()
        for (frame in plan.writes) {
            val b = frame.payload().map { it.toInt() and 0xFF }
            assertEquals(listOf(0xAA, 0x0A), b.take(2))
            val d: List<Int> = b.subList(6, 6 + b[5])
            when (b[4]) {
                0x18 -> count = d[0]
                0x17 -> preamp = word(d, 0)
                // The word at offset 1 is masked back to unsigned, while the words at offsets 3
                // and 5 stay signed.
                0x15 -> bands += FiioRegisters(d[0], word(d, 1) and 0xFFFF, word(d, 3), word(d, 5), d[7])
            }
        }
        // The snapshot takes its slot from the plan's target slot, as if that slot were active
        // after the write.
        return FiioSnapshot(plan.productName, plan.targetSlot, count, preamp, bands)
    }

    @Test
    fun aProfileIsPlannedIntoASlotAndImportsBack() {
        val plan = codec.planOnExplicitSend(8, profile)
        assertEquals(FiioEffect.SAVE, plan.save.effect)
        // Every backup query must be read-only, so taking the backup cannot change the DAC.
        assertTrue(plan.backupQueries.all { (it as FiioFrame).effect == FiioEffect.READ_ONLY })
        val held = written(plan)
        assertTrue(codec.matches(plan.expected, held))
        // matches is exact: one tenth of a dB more in the preamp fails.
        assertFalse(codec.matches(plan.expected, held.copy(preampTenths = held.preampTenths + 1)))
        // KA15 adds 12 dB to the preamp it is sent
        assertEquals(90, held.preampTenths)
        // importExact subtracts the 12 dB again, so 90 tenths, which is 9.0 dB, give back the
        // profile's -3.0 dB.
        val eq = codec.importExact(held)
        // Ids are blanked because the import numbers its own. Only the first two bands are
        // compared, since the plan fills all 10 band slots.
        assertEquals(profile.bands.map { it.copy(id = "") }, eq.bands.take(2).map { it.copy(id = "") })
        assertEquals(10, eq.bands.size)
        assertEquals(-3.0, eq.preampDb!!, 0.0)
        // Slot 1 is not among the KA15 USER slots, which the backups show as 7, 8 and 9.
        assertThrows(IllegalArgumentException::class.java) { codec.planOnExplicitSend(1, profile) }
        assertThrows(IllegalArgumentException::class.java) {
            // A low-pass band is refused while planning, before any frame is built.
            codec.planOnExplicitSend(8, profile.copy(bands = listOf(profile.bands[0].copy(type = FilterType.LOW_PASS))))
        }
        // Band type code 9 is not known to the codec, so the import throws rather than guessing a
        // type.
        assertThrows(IllegalArgumentException::class.java) { codec.importExact(held.copy(bands = held.bands.map { it.copy(typeCode = 9) })) }
    }

    @Test
    fun aSettingReplyIsTheFrameAnsweringItsCommand() {
        val frame = codec.querySetting(22).payload()
        // A setting query is 7 bytes: 0xBB 0x0B, two zero bytes, the command, a data length of
        // zero and the end byte 0xEE.
        assertArrayEquals(byteArrayOf(0xBB.toByte(), 0x0B, 0, 0, 22, 0, 0xEE.toByte()), frame)
        val reply = byteArrayOf(0xBB.toByte(), 0x0B, 0, 0, 22, 1, 8, 0xEE.toByte(), 0, 0)
        // The reply carries one data byte, 8, at index 6. The two trailing zero bytes after 0xEE
        // are accepted.
        assertEquals(8, FiioCodec.settingReply(reply, 22, 0, false)[6].toInt())
        // A reply to a different command is refused.
        assertThrows(IllegalArgumentException::class.java) { FiioCodec.settingReply(reply, 2, 0, false) }
        // Cutting the reply to 7 bytes drops its end byte, so it is refused.
        assertThrows(IllegalArgumentException::class.java) { FiioCodec.settingReply(reply.copyOf(7), 22, 0, false) }
        // This name is too long for the slot, so writeName throws.
        assertThrows(IllegalArgumentException::class.java) { codec.writeName("much too long", 7) }
        // a matcher's byte is read unsigned, as the frame's is
        val high = byteArrayOf(0xBB.toByte(), 0x0B, 0, 0, 0xC8.toByte(), 1, 150.toByte())
        // The command byte 0xC8 has to compare equal to 200, not to its signed value -56. The data
        // byte 150 likewise comes back unsigned.
        assertEquals(true, DacByteMatcher(200, 1).invoke(high))
        assertEquals(150, DacByteMatcher(200, 0).invoke(high))
    }

    @Test
    fun aResetBackupReadsBackFromItsTextAndSaysWhatItLacks() {
        // Builds a slot backup named "S" plus the slot number, holding the snapshot expected after
        // writing the profile to that slot.
        val slot = { n: Int -> FiioSlotBackup(n, "S$n", codec.expected(n, profile)) }
        val backup = FiioResetBackup("FIIO KA15", 99L, 8, listOf(slot(7), slot(8), slot(9)), mapOf("volume" to 30), listOf("dre"))
        assertEquals(emptyList<String>(), backup.problems(FiioCatalog.KA15))
        assertEquals(backup, FiioResetBackup.parse(backup.toText()))
        // This partial backup has one slot with no name and one foreign slot, 2, and it has no
        // USER3 entry at all.
        val partial = backup.copy(slots = listOf(slot(7), FiioSlotBackup(8, null, codec.expected(8, profile)), FiioSlotBackup(2, null, codec.expected(7, profile).copy(activeSlot = 2))))
        assertEquals(
            listOf("USER2: the name was not read", "USER3 was not read", "Slot 2 is not a USER slot of FIIO KA15"),
            partial.problems(FiioCatalog.KA15),
        )
        assertEquals(listOf("The backup is of FIIO KA15, not FIIO K13 R2R"), backup.problems(FiioCatalog.K13))
        // The text names slot 7 with a count of 2 but gives no band lines, so parsing throws.
        assertThrows(IllegalArgumentException::class.java) { FiioResetBackup.parse("contour-reset-backup 1\nproduct X\ntaken 1\nactive -\nslot 7 name - count 2 preamp 0\n") }
    }
}
