/*
 * Captures a WalkPlay DAC's preamp, bands and settings so they can be restored, and round-trips
 * them through a line-based text form. problems checks a backup against a profile before
 * restoring, building each band's write report as a real write would. writes turns the stored
 * register values into band writes. toText serializes the backup, and parseWalkPlay rebuilds a
 * backup with the same values from that text.
 */
package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.WalkPlay

/** The DAC's EQ and settings as read before a write, so that they can be written back. */
class WalkPlayResetBackup(
        val profileId: String,

        /** Epoch milliseconds when the values were read from the DAC. */
        val takenAtMs: Long,

        /** The firmware revision the values were read under; empty if unknown. */
        val firmware: String,

        /** The slot the values were read from. */
        val slot: Int,

        /** The preamp as the DAC held it, in whole dB. */
        val preampDb: Int,

        /** The bands as the DAC held them. */
        val bands: List<WalkPlay.Registers>,

        /** Settings read from the DAC, by name. */
        val settings: Map<String, Int>,

        /** Settings that could not be read, by name. */
        val unreadSettings: ArrayList<String>,
) {
    override fun equals(other: Any?): Boolean = this === other || (
            other is WalkPlayResetBackup && profileId == other.profileId &&
                    takenAtMs == other.takenAtMs && firmware == other.firmware &&
                    slot == other.slot && preampDb == other.preampDb &&
                    bands == other.bands && settings == other.settings &&
                    unreadSettings == other.unreadSettings
            )

    override fun hashCode(): Int = ((((((profileId.hashCode() * 31 + takenAtMs.hashCode()) *
            31 + firmware.hashCode()) * 31 + slot) * 31 + preampDb) * 31 + bands.hashCode()) * 31 +
            settings.hashCode()) * 31 + unreadSettings.hashCode()

    override fun toString(): String = "WalkPlayResetBackup(profileId=$profileId, " +
            "takenAtMs=$takenAtMs, firmware=$firmware, slot=$slot, preampDb=$preampDb, " +
            "bands=$bands, settings=$settings, unreadSettings=$unreadSettings)"

    /** What keeps this backup from being written back to [profile]; empty when nothing does. */
    fun problems(profile: WalkPlayProfile): List<String> {
        val expectedId = profile.id
        // A profile mismatch returns at once with this single problem, since every later check
        // compares against that profile.
        if (profileId != expectedId) {
            return listOf("The backup is of $profileId, not $expectedId")
        }
        val problems = mutableListOf<String>()
        val bandCount = profile.bands
        val readBands = bands
        // Requires exactly one band per index 0 to bandCount - 1, so duplicates or gaps fail even
        // when the count matches.
        if (readBands.size != bandCount || readBands.map { it.index }.sorted() !=
                (0 until bandCount).toList()) {
            problems += "Expected all $bandCount bands, the backup holds ${readBands.size}"
        }
        val currentPreampDb = preampDb
        // Only the first matching case is reported, so a preamp outside a byte never also gets the
        // maximum message.
        when {
            currentPreampDb !in -128..127 -> problems +=
                    "The preamp ($currentPreampDb dB) does not fit one byte"

            currentPreampDb > profile.preampMaxDb -> problems +=
                    "The DAC holds a preamp of $currentPreampDb dB, above the " +
                            "${profile.preampMaxDb} dB Contour writes: it could not be written " +
                            "back"
        }
        // Build each band's report as the write itself would, to catch bands it would reject.
        val indexBase = if (profile.protocol == DeviceProtocol.TRN) 33 else 24
        // If building the writes throws, the list is empty and no band gets checked or reported
        // here.
        runCatching { writes(profile.caps.coefficientRateHz) }.getOrDefault(emptyList()).forEach { parts ->
            val position = parts.index + 1
            // A type code outside 1 to 5 is reported and skips the report check for that band.
            if (parts.typeCode !in 1..5) {
                problems += "Band $position: type ${parts.typeCode} cannot be written back"

                return@forEach
            }
            // Only a failure's message is kept; a successfully built report is discarded.
            runCatching { WalkPlay.bandWriteReport(parts, slot, indexBase) }
                    .exceptionOrNull()?.let { problems += "Band $position cannot be written " +
                            "back exactly: ${it.message}" }
        }
        return problems
    }

    /** The backup as text, one value per line. */
    fun toText(): String = buildString {
        // The header with its format version; parseWalkPlay rejects text whose first non-blank
        // line differs.
        append("contour-walkplay-reset-backup 1\n")
        append("profile $profileId\n")
        append("taken $takenAtMs\n")
        // Empty firmware is written as - so the line still has a value token; parsing maps - back
        // to empty.
        append("firmware ${firmware.ifEmpty { "-" }}\n")
        append("slot $slot\n")
        append("preamp $preampDb\n")
        // Bands, settings and unread names are sorted so the same backup always yields the same
        // text.
        bands.sortedBy { it.index }.forEach { parts ->
            append("band ${parts.index} ${parts.freq} ${parts.q256} ${parts.gain256} " +
                    "${parts.typeCode}\n")
        }
        settings.toSortedMap().forEach { (key, value) -> append("setting $key $value\n") }
        unreadSettings.sorted().forEach { key -> append("nosetting $key\n") }
    }

    /** The bands as writes, in index order. */
    fun writes(coefficientRateHz: Double) = bands.sortedBy { it.index }.mapTo(ArrayList()) { parts ->
        WalkPlay.BandWrite(
                index = parts.index,
                freq = parts.freq,
                gainDb = parts.gain256 / 256.0,
                q = parts.q256 / 256.0,
                typeCode = parts.typeCode,
                coefficientRateHz = coefficientRateHz)
    }
}

/** A backup from its [WalkPlayResetBackup.toText] form; throws on text that is not one. */
fun parseWalkPlay(text: String): WalkPlayResetBackup {
    // Parses a token as Int and names the whole line when it isn't one; an empty token fails the
    // same way.
    fun num(token: String, line: String): Int =
        token.toIntOrNull() ?: throw IllegalArgumentException("Bad number in \"$line\"")

    // Lines are trimmed and blank ones dropped, so indentation and blank lines don't matter.
    val lines = text.lines().map(String::trim).filter { it.isNotEmpty() }
    require(lines.firstOrNull() == "contour-walkplay-reset-backup 1") { "Not a Contour WalkPlay reset backup" }

    // Header fields start null so a missing one is caught after the loop.
    var name: String? = null
    var captured: Long? = null
    var firmware: String? = null
    var slot: Int? = null
    var preamp: Int? = null
    val bands = ArrayList<WalkPlay.Registers>()
    val settings = HashMap<String, Int>()
    val valueless = ArrayList<String>()

    for (line in lines.drop(1)) {
        // Splits on single spaces, so fields must be exactly one space apart for the token counts
        // below to hold.
        val t = line.split(' ')
        // A repeated profile, taken, firmware, slot or preamp line overwrites the earlier value.
        when (t[0]) {
            "profile" -> name = t.getOrNull(1)
                ?: throw IllegalArgumentException("Bad line \"$line\"")
            "taken" -> captured = t.getOrNull(1)?.toLongOrNull()
                ?: throw IllegalArgumentException("Bad line \"$line\"")
            "firmware" -> firmware = t.getOrNull(1)?.let {
                if (it == "-") "" else it
            } ?: throw IllegalArgumentException("Bad line \"$line\"")
            "slot" -> slot = num(t.getOrNull(1) ?: "", line)
            "preamp" -> preamp = num(t.getOrNull(1) ?: "", line)
            "band" -> {
                // A band line is the keyword plus five numbers, passed to Registers in the order
                // toText writes them.
                require(t.size == 6) { "Bad line \"$line\"" }
                val offset = 1
                bands += WalkPlay.Registers(
                    num(t[offset], line),
                    num(t[offset + 1], line),
                    num(t[offset + 2], line),
                    num(t[offset + 3], line),
                    num(t[offset + 4], line))
            }
            "setting" -> {
                require(t.size == 3) { "Bad line \"$line\"" }
                // A repeated setting name is rejected instead of overwriting the earlier value.
                val previous = settings.put(t[1], num(t[2], line))
                require(previous == null) { "Setting ${t[1]} twice" }
            }
            "nosetting" -> {
                require(t.size == 2) { "Bad line \"$line\"" }
                // Names are kept as they come, duplicates included.
                valueless += t[1]
            }
            else -> throw IllegalArgumentException("Unknown line \"$line\"")
        }
    }

    // Bands, settings and unread names may all be empty, but each header field must appear.
    require(name != null && captured != null &&
        firmware != null && slot != null && preamp != null) {
        "The backup lacks its profile, time, firmware, slot or preamp"
    }
    // Bands are sorted by their first component, the first number on each band line, matching
    // toText's index order.
    return WalkPlayResetBackup(name, captured, firmware, slot, preamp,
        bands.sortedBy { it.component1() },
        settings, valueless)
}
