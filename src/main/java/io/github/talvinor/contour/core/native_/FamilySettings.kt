package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.devices.PendingRecords
import kotlin.math.roundToInt

// DAC setting surfaces per device family, kept as data like the rest of the
// device catalog.
internal object FamilySettings {

    // read marker for a setting, keyed by its firmware hash
    fun mark(hash: Int) = SettingRead.WalkPlayGet(hash) { n: Int ->
        (n / 10.0f).roundToInt().toByte()  // units ÷10 → step
    }

    // DAWN family: EQ index, global gain and pre-gain, all in integer units.
    val dawn = listOf(
        DacSetting("eq-index", "EQ INDEX", SettingKind.LEVEL, EvidenceRank.HW,
            minInt = PendingRecords.DAWN_EQ_INDEX_RANGE.first,
            maxInt = PendingRecords.DAWN_EQ_INDEX_RANGE.last,
            default = 0, read = mark(15)),
        DacSetting("global-gain", "GLOBAL GAIN", SettingKind.LEVEL, EvidenceRank.HW,
            minInt = (-180.0).roundToInt(),
            maxInt = 0.0.roundToInt(),
            default = 0, read = mark(3)),
        DacSetting("pre-gain", "PRE GAIN", SettingKind.LEVEL, EvidenceRank.VB,
            minInt = (-1280.0).roundToInt(),
            maxInt = 0.0.roundToInt(),
            default = 0, read = mark(35), universalOpcode = 35),
    )

    // Allegro: EQ on/off switch and global gain, whose steps are labelled in dB.
    val allegro = listOf(
        DacSetting("eq-switch", "EQ", SettingKind.TOGGLE, EvidenceRank.HW,
            toggleLabels = listOf("OFF", "ON"),
            default = 0, read = mark(36), universalOpcode = 36,
            writable = true),
        DacSetting("global-gain", "GLOBAL GAIN", SettingKind.LEVEL, EvidenceRank.VB,
            minInt = KtMicroCatalog.models.first().allegro.globalGainUserSteps.first,
            maxInt = KtMicroCatalog.models.first().allegro.globalGainUserSteps.last,
            default = 1, labelOf = ::globalGainText,
            read = mark(59), universalOpcode = 59,
            writable = true),
    )
}
