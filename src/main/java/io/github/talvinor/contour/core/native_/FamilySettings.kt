package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.devices.PendingRecords
import kotlin.math.roundToInt

// DAC setting surfaces per device family, kept as data like the rest of the
// device catalog.
internal object FamilySettings {

    // read marker for a setting, keyed by its firmware hash
    fun mark(hash: Int) = SettingRead.WalkPlayGet(hash) { reply: Any? ->
        ((reply as ByteArray)[4] / 10.0f).roundToInt().toByte()  // units ÷10 → step
    }

    // DAWN family: EQ index, global gain and pre-gain, all in integer units.
    val dawn = listOf(
        DacSetting("eq-index", "EQ INDEX", SettingKind.LEVEL, EvidenceRank.HW,
            min = PendingRecords.DAWN_EQ_INDEX_RANGE.first,
            max = PendingRecords.DAWN_EQ_INDEX_RANGE.last,
            read = mark(15)),
        DacSetting("global-gain", "GLOBAL GAIN", SettingKind.LEVEL, EvidenceRank.HW,
            min = (-180.0).roundToInt(),
            max = 0.0.roundToInt(),
            read = mark(3)),
        DacSetting("pre-gain", "PRE GAIN", SettingKind.LEVEL, EvidenceRank.VB,
            min = (-1280.0).roundToInt(),
            max = 0.0.roundToInt(),
            read = mark(35), writeCommand = 35),
    )

    // Allegro: EQ on/off switch and global gain, whose steps are labelled in dB.
    val allegro = listOf(
        DacSetting("eq-switch", "EQ", SettingKind.TOGGLE, EvidenceRank.HW,
            options = listOf("OFF", "ON"),
            read = mark(36), writeCommand = 36,
            writeVerified = true),
        DacSetting("global-gain", "GLOBAL GAIN", SettingKind.LEVEL, EvidenceRank.VB,
            min = KtMicroCatalog.allegro.globalGainUserSteps.first,
            max = KtMicroCatalog.allegro.globalGainUserSteps.last,
            valueText = { globalGainText(it as Int) },
            read = mark(59), writeCommand = 59,
            writeVerified = true),
    )
}
