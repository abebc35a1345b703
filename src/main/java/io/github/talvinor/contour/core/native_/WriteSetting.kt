package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.WalkPlay
import kotlin.math.max

// Writes one DAC setting: reads it, sends its reports, then reads it back to verify.
class WriteSetting(
    private val session: WalkPlaySession,
    private val id: String,
    private val value: Int,
    private val extraStep: Boolean,
) : () -> WriteOutcome? {
    override operator fun invoke(): WriteOutcome? {
        val profile = session.profile
        // An unknown id fails and lists the profile's setting ids, or "none" when it has none.
        val setting = WalkPlaySettings.of(profile).find { it.id == id }
            ?: throw IllegalArgumentException(
                "${profile.name} has no setting \"$id\" (${
                    WalkPlaySettings.of(profile).joinToString { it.id }.ifEmpty { "none" }
                })",
            )
        val label = setting.label
        if (setting.writeCommand == null) error("$label is read only")
        // The reports for each writable setting id; balance takes one per channel.
        DacWrite.checkValue(setting, value)
        // dac-filter goes out as value + 1, so value 0 is sent as 1.
        val sequence = when (setting.id) {
            "dac-filter" -> listOf(WalkPlay.report(0x01, 0x11, 1, value + 1))
            "balance" -> {
                // The attenuation of a channel is sent as 256 - dB, 0 for none.
                val leftAtten = max(-value, 0)
                // A positive value attenuates the second report's channel, a negative one the
                // first's: -3 sends 253 in the first report and 0 in the second.
                val rightAtten = max(value, 0)
                listOf(
                    WalkPlay.report(
                        0x01,
                        0x16,
                        4,
                        1,
                        0,
                        if (leftAtten == 0) 0 else 256 - leftAtten,
                        0,
                    ),
                    WalkPlay.report(
                        0x01,
                        0x16,
                        4,
                        0,
                        0,
                        if (rightAtten == 0) 0 else 256 - rightAtten,
                        0,
                    ),
                )
            }

            "mic" -> listOf(WalkPlay.report(0x01, 0x02, 2, 0x80, value and 0xff))
            "work-mode" -> listOf(WalkPlay.report(0x01, 0x1d, 1, value))
            "gain-mode" -> listOf(WalkPlay.report(0x01, 0x19, 1, value))
            else -> throw IllegalArgumentException("$label has no write")
        }

        // Read the current value, then send each report with a pause after it.
        session.readValue(setting)
        // Each report passes checked inside send, so a refusal throws after earlier reports have
        // already gone out.
        for (command in sequence) {
            session.send(command)
            session.port.pause(100)
        }
        // Optionally follow the write with a 01 01 report.
        if (extraStep) {
            session.send(WalkPlay.report(0x01, 0x01, 0))
            session.port.pause(200)
        }
        // A DAC that stops answering reads back null, which fails verification and reports
        // "nothing".
        val readBack = session.readValue(setting)
        val verified = readBack == value
        return WriteOutcome(
            verified,
            false,
            if (verified) null else "the DAC reads ${readBack ?: "nothing"}, wrote $value",
            readBack,
        )
    }
}
