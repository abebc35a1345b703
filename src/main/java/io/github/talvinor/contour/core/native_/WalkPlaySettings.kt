package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.WalkPlay

/**
 * The DAC/amp settings of WalkPlay models, the requests that read them and the
 * matching of their read replies.
 */
object WalkPlaySettings {
    /** Byte [index] of a read reply's header and data (3 is the length, 4 the first data byte), signed. */
    private fun ByteArray.read(index: Int): Number = this[3 + index]

    /** Decodes the value of a balance read reply. */
    val balanceDecode: ByteArray.() -> Int = { read(3).toInt() }

    /** DAC filter (UI "FILTER"). */
    val dacFilter = DacSetting(
        "dac-filter", "FILTER", SettingKind.CHOICE, EvidenceRank.VB,
        listOf("FAST-LL", "FAST-PC", "SLOW-LL", "SLOW-PC", "NON-OS"),
        readCommand = 17,
        read = SettingRead.WalkPlayGet(17) { reply: Any? -> (reply as ByteArray).read(1).toInt() },
        writeCommand = 17,
        writeVerified = true,
    )

    /** output amp mode (UI "OUTPUT"). */
    val workMode = DacSetting(
        "work-mode", "OUTPUT", SettingKind.CHOICE, EvidenceRank.VB,
        listOf("CLASS H", "CLASS AB"),
        readCommand = 29,
        read = SettingRead.WalkPlayGet(29) { reply: Any? -> (reply as ByteArray).read(1).toInt() },
        writeCommand = 29,
        writeVerified = true,
    )

    /** gain (UI "GAIN"). */
    val gainMode = DacSetting(
        "gain-mode", "GAIN", SettingKind.CHOICE, EvidenceRank.VB,
        listOf("LOW", "HIGH"),
        readCommand = 25,
        read = SettingRead.WalkPlayGet(25) { reply: Any? -> (reply as ByteArray).read(1).toInt() },
        writeCommand = 25,
        writeVerified = true,
    )

    /** BALANCE (UI "BALANCE"), 0..15. */
    val balance = DacSetting(
        "balance", "BALANCE", SettingKind.BALANCE, EvidenceRank.VB,
        min = 0, max = 15, step = 1,
        readCommand = 22,
        read = SettingRead.WalkPlayGet(22, balanceDecode),
        writeCommand = 22,
        writeVerified = true,
    )

    /** MIC GAIN (UI "MIC GAIN"), -15..15. Read-only: it has no write command. */
    val readOnlyMic = DacSetting(
        "mic", "MIC GAIN", SettingKind.LEVEL, EvidenceRank.VB,
        min = -15, max = 15, step = 1,
        readCommand = 2,
        read = SettingRead.WalkPlayGet(2) { reply: Any? -> (reply as ByteArray).read(1).toInt() },
        writeCommand = null,
        writeVerified = false,
    )

    /** The settings a model exposes, from its profile. */
    fun of(profile: WalkPlayProfile): List<DacSetting> = when (profile.id) {
        "echo-a", "micro" -> listOf(readOnlyMic)
        "trn" -> listOf(dacFilter, workMode, gainMode, balance, readOnlyMic)
        else -> emptyList()
    }

    /**
     * True when [bytes] is a reply to [setting]'s read. For balance, the channel echoed
     * in byte 4 (0 or 1) must also equal the requested [channel].
     */
    fun isReply(setting: DacSetting, bytes: ByteArray, channel: Int?): Boolean {
        // Replies under 64 bytes are rejected first, so the fixed byte reads below stay in range.
        if (bytes.size < 64) return false
        // Throws for a setting without a read command; every setting defined here has one.
        val readCommand = requireNotNull(setting.readCommand)
        // Byte 1 must be 0x80, the same value readRequests passes first to WalkPlay.report.
        if (!WalkPlay.isReply(readCommand, bytes) || (bytes[1].toInt() and 0xff) != 0x80) return false
        // Both balance channels reply to command 22, so only the echoed channel tells them apart.
        if (setting.id == "balance") {
            // A balance reply never matches when no channel is requested.
            if (channel == null) return false
            // Echo values of 2 or more become null and so never equal a channel.
            val echoed = bytes.getOrNull(4)?.let { it.toInt() and 0xff }?.takeIf { it < 2 }
            if (echoed != channel) return false
        }
        return true
    }

    /** The requests that read [setting]; balance is read once per channel. */
    fun readRequests(setting: DacSetting): List<ByteArray> {
        // Command 22 is balance's read command; the channel goes in the fourth argument.
        if (setting.id == "balance") {
            // Channel 0 is requested first, then channel 1.
            return listOf(
                WalkPlay.report(0x80, 22, 2, 0, 0),
                WalkPlay.report(0x80, 22, 2, 1, 0),
            )
        }
        // Other settings take one request with no channel argument.
        return listOf(WalkPlay.report(0x80, requireNotNull(setting.readCommand), 0))
    }
}
