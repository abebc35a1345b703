/*
 * Checks the factory-reset gating tables for four FiiO catalog entries and four WalkPlay profiles,
 * matched position by position to each list. Offering and enabling are separate answers: K13 is
 * not offered, TINY_A is offered but not enabled, and every WalkPlay profile stays disabled even
 * where a reset is offered.
 */
package io.github.talvinor.contour.core.native_

import org.junit.Assert.assertEquals
import org.junit.Test

class ResetGatingTest {
    @Test
    fun aFactoryResetIsOfferedAndEnabledOnlyWhereItsTablesSay() {
        val fiio = listOf(FiioCatalog.KA15, FiioCatalog.K13, FiioCatalog.MELODY, FiioCatalog.TINY_A)
        assertEquals(listOf(true, false, true, true), fiio.map { FiioReset.offered(it) })
        assertEquals(listOf(true, false, true, false), fiio.map { FiioReset.enabledInApp(it) })
        val walkPlay = listOf(WalkPlayProfiles.micro, WalkPlayProfiles.max, WalkPlayProfiles.trn, WalkPlayProfiles.echoA)
        assertEquals(listOf(true, false, true, true), walkPlay.map { WalkPlayReset.offered(it) })
        // no WalkPlay reset is verified yet, so none is enabled
        assertEquals(listOf(false, false, false, false), walkPlay.map { WalkPlayReset.enabled(it) })
    }
}
