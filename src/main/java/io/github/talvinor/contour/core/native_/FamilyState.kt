package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.core.Profile

/** What a DAC of a native family (Dawn, Echo-A, Allegro) holds, as read. */
sealed interface FamilyState {
    /** The active slot or EQ index. */
    val slot: Int

    /** Whether [importExact] may give the DAC's EQ. */
    val importable: Boolean

    val preampDb: Double?

    fun readings(): List<SettingReading>

    fun describe(): String

    /** The DAC holds [profile] as a send would leave it, gains included. */
    fun matches(profile: Profile): Boolean

    /** The DAC's bands are [profile]'s. */
    fun holds(profile: Profile): Boolean

    fun importExact(): ImportedEq?
}
