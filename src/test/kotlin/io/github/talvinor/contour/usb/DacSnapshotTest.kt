/*
 * Checks that a DacSnapshot built from a DAC's readback imports as the profile that was written,
 * and that matches compares the preamp as well as the bands. For each WalkPlay protocol the
 * readback is produced without hardware: the protocol's plan and write sequence give the band
 * reports, and parseBand decodes them. A FiiO slot is checked through its codec and native state
 * instead.
 */
package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.DacImport
import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.native_.FiioCatalog
import io.github.talvinor.contour.core.native_.FiioCodec
import io.github.talvinor.contour.core.native_.NativeState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DacSnapshotTest {
    private val bands = listOf(
        Band("b1", FilterType.PEAK, 1000.0, -3.5, 1.5, true),
        Band("b2", FilterType.HIGH_SHELF, 8000.0, 2.0, 0.75, true),
    )

    /** What a WalkPlay DAC reads back after [protocol]'s write of [profile]. */
    private fun written(protocol: DeviceProtocol, profile: Profile): DacSnapshot {
        // The cast requires the plan to be Ready for these bands. One write step per planned band,
        // taken from the start of the sequence for slot 0, is decoded as that band's readback.
        val ready = protocol.plan(profile.bands, profile.preampDb) as DevicePlan.Ready
        val read = protocol.writeSequence(ready, 0).take(ready.bands.size).mapIndexed { i, step -> WalkPlay.parseBand(i, step.report) }
        return DacSnapshot("V1", 0, read, ready.preampDb, 0, protocol)
    }

    @Test
    fun theDacsWalkPlayEqImportsAsTheProfileThatWroteIt() {
        val profile = Profile("p", "P", bands = bands, preampDb = -4.0)
        // Every protocol round-trips the bands: types, frequencies and gains are exact, Q is
        // within 0.002 and the preamp is exact. A -5 dB preamp does not match.
        for (protocol in DeviceProtocol.entries) {
            val snapshot = written(protocol, profile)
            val imported = snapshot.importExact() as DacImport.Ready
            assertEquals(protocol.name, bands.map { it.type to it.freqHz }, imported.eq.bands.map { it.type to it.freqHz })
            assertEquals(listOf(-3.5, 2.0), imported.eq.bands.map { it.gainDb })
            assertEquals(1.5, imported.eq.bands[0].q, 0.002)
            assertEquals(-4.0, imported.eq.preampDb!!, 0.0)
            assertTrue(snapshot.matches(profile))
            assertFalse(snapshot.matches(profile.copy(preampDb = -5.0)))
        }
        // a DAC band of a type the device does not take is not imported
        val odd = written(DeviceProtocol.MAX, profile).let { s ->
            s.copy(bands = s.bands.toMutableList().also { it[0] = it[0].copy(registers = it[0].registers.copy(typeCode = 4), type = FilterType.LOW_PASS) })
        }
        assertTrue(odd.importExact() is DacImport.Rejected)
    }

    @Test
    fun aFiioSlotImportsThroughItsCodec() {
        val codec = FiioCodec(FiioCatalog.MELODY)
        // The codec gives the raw state that slot 160 holds for the one-band profile with a -2 dB
        // preamp. The snapshot carries no WalkPlay bands and no protocol, so the import can only
        // come through that state.
        val raw = codec.expected(160, Profile("p", "P", bands = bands.take(1), preampDb = -2.0))
        val snapshot = DacSnapshot("", 160, emptyList(), null, 0, null, NativeState.Fiio(codec, raw), DeviceTarget.byRecord.getValue("snowsky-melody"))
        val imported = snapshot.importExact() as DacImport.Ready
        assertEquals(bands[0].copy(id = "b1"), imported.eq.bands[0])
        assertTrue(snapshot.matches(Profile("p", "P", bands = bands.take(1), preampDb = -2.0)))
    }
}
