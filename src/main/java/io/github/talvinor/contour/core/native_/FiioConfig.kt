package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.FilterType

/** One FiiO or SnowSky model: slots, type codes, pacing and settings. */
data class FiioConfig(
    @JvmField val productName: String,
    val vendorIds: Set<Int>,
    val gainMinDb: Double,
    val userSlots: Set<Int>,
    val writableSlots: Set<Int>,
    val presetSlots: Set<Int>,
    val slotLabels: Map<Int, String>,
    /** The slot that turns the EQ off (BYPASS, "Close EQ"). */
    val offSlot: Int,
    val sourceUrl: String,
    val constraintsUrl: String,
    val constraintsProfile: String,
    val captureIdentity: FiioCaptureIdentity?,
    val captures: List<String>,
    val notes: List<String>,
    val status: String,
    val typeCodes: Map<FilterType, Int>,
    val userSlotNames: Boolean,
    val resetDelayMs: Int,
    @JvmField val writeGapMs: Int,
    val verifiedReads: Boolean,
    val verifiedWrites: Boolean,
    val nameReads: Boolean,
    val fixedBandCount: Boolean,
    val shelfQScale: Double,
    val flatQ: Double,
    val preampOffsetDb: Double,
    val slotSwitching: Boolean,
    val snowskyExchange: Boolean,
    val shortName: String?,
    val needsAudioStream: Boolean,
    val reportId: Int,
    val settings: List<DacSetting>,
    @JvmField val probeGapMs: Int?,
    val infos: List<DacInfo>,
    val factoryValues: Map<String, Int>,
)
