/*
 * Presents a WalkPlay-protocol snapshot as a FamilyState, with ProtocolMicro doing the planning,
 * comparison and import. The importable flag, the header of describe, holds, matches and
 * importExact all depend on Proven.on(true). When that is false, both checks return false and
 * import throws. No setting readings are reported.
 */
package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.DacImport
import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.ProtocolMicro
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.core.WalkPlay

/** State of a WalkPlay-protocol DAC; writing to it is gated by [Proven]. */
data class EchoA(val profile: WalkPlayProfile, val snapshot: WalkPlaySnapshot) :
    FamilyState {
    override val importable: Boolean get() = Proven.on(true)

    override val slot: Int get() = snapshot.slot

    override fun readings(): List<SettingReading> = emptyList()

    /** The register words of each band as read from the unit. */
    val registers: List<WalkPlay.Registers?> get() = snapshot.bands.map { it.registers }

    override val preampDb: Double? get() = snapshot.preampDb.toDouble()

    override fun describe(): String {
        val write = if (Proven.on(true)) "write enabled" else "READ ONLY"
        return "${profile.name}: $write\n" +
            "firmware ${snapshot.firmware}, slot ${snapshot.slot}, preamp ${snapshot.preampDb} dB\n" +
            snapshot.bands.joinToString("\n") {
                "registers ${it.registers}"
            }
    }

    /**
     * The profile is planned with its raw preampDb, and only register words are compared, band by
     * band in plan order. A read band missing at an index yields null and fails the check, and
     * read bands past the planned count are not examined. A plan that is not Ready returns false.
     */
    override fun holds(profile: Profile): Boolean {
        if (Proven.on(true)) {
            val ready = ProtocolMicro.plan(
                profile.bands,
                profile.preampDb,
                this.profile.caps,
                ProtocolMicro.PREAMP_MAX_EFFECTIVE_DB,
            ) as? DevicePlan.Ready
            if (ready != null) {
                return ready.bands.indices.all { i ->
                    ready.bands[i].registers() == registers.getOrNull(i)
                }
            }
        }
        return false
    }

    /**
     * The Ready plan, the read registers and the read preamp go to ProtocolMicro.matches, so
     * preamp takes part here as well as the bands; a plan that is not Ready gives false.
     */
    override fun matches(profile: Profile): Boolean =
        Proven.on(true) && with(profile.bands) {
            (ProtocolMicro.plan(
                this,
                profile.preampDb,
                this@EchoA.profile.caps,
                ProtocolMicro.PREAMP_MAX_EFFECTIVE_DB,
            ) as? DevicePlan.Ready)?.let {
                ProtocolMicro.matches(
                    it,
                    this@EchoA.registers,
                    this@EchoA.snapshot.preampDb,
                )
            } == true
        }

    /**
     * The unit's bands as an EQ; throws when the unit is read only or when the
     * import is rejected, naming the issues.
     */
    override fun importExact(): ImportedEq? {
        check(Proven.on(true)) {
            "${profile.name} is read only in Contour 1.6"
        }
        // check throws IllegalStateException when Proven.on(true) is false; a Rejected import
        // becomes an IllegalArgumentException listing its issues separated by semicolons.
        return when (val d = ProtocolMicro.importExact(snapshot.bands, snapshot.preampDb, this.profile.caps)) {
            is DacImport.Ready -> d.eq
            is DacImport.Rejected -> {
                throw IllegalArgumentException(d.issues.joinToString("; "))
            }
        }
    }
}
