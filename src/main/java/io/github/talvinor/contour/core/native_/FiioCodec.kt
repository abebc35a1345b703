package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.WalkPlay

/**
 * FiiO's native frames (HID report 7). A query is `BB 0B 00 00 <command> 00 EE`; the DAC answers
 * `BB 0B 00 00 <command> <length> <data...> EE`. A write is `AA 0A 00 00 <command> <length>
 * <data...> EE`, which the DAC echoes. The EQ commands: 0x15 one band (data: index, frequency
 * 16-bit, gain in tenths signed 16-bit, Q in hundredths 16-bit, type code), 0x16 the active
 * slot, 0x17 the preamp in tenths (signed 16-bit), 0x18 the band count, 0x13 save a slot, 0x14
 * a slot's name. 16-bit values go high byte first.
 */
class FiioCodec(val config: FiioConfig) {
    /** What the DAC adds to the preamp it is sent, in tenths of a dB. */
    val offsetTenths: Int get() = Math.round(config.preampOffsetDb * 10).toInt()

    fun querySetting(command: Int, vararg data: Int): FiioFrame = frame(QUERY, command, data.toList(), FiioEffect.READ_ONLY)

    /** The write of a setting's [value] with [command]. */
    fun writeSetting(command: Int, value: Int): FiioFrame = frame(WRITE, command, listOf(value), FiioEffect.WRITE)

    fun writeName(name: String, slot: Int): FiioFrame {
        require(name.isNotEmpty() && name.length <= MAX_NAME && name.all { it in ' '..'~' }) { "A slot name is 1 to $MAX_NAME ASCII characters" }
        return frame(WRITE, NAME, listOf(slot) + name.map { it.code }, FiioEffect.WRITE)
    }

    /** [bands] and, up to the device's band count, flat PEAK bands at its default frequencies. */
    fun padToDeviceCount(bands: List<Band>): List<Band> =
        bands + (bands.size until BANDS).map { Band("pad$it", FilterType.PEAK, DEFAULT_FREQS[it].toDouble(), 0.0, 1.0, true) }

    /** The slot as the DAC would hold [profile]; throws when the profile does not fit the DAC. */
    fun expected(slot: Int, profile: Profile): FiioSnapshot {
        require(slot in config.writableSlots) { "Slot $slot is not a USER slot of ${config.productName}" }
        require(profile.bands.size <= BANDS) { "${profile.bands.size} bands; ${config.productName} accepts $BANDS; no truncation" }
        val preamp = WalkPlay.jsRound(profile.effectivePreampDb() * 10).toInt()
        require(preamp in Math.round(config.gainMinDb * 10).toInt()..0) { "Preamp ${preamp / 10.0} dB outside ${config.gainMinDb}..0 dB range" }
        val registers = padToDeviceCount(profile.bands).mapIndexed { i, b ->
            val n = i + 1
            val code = config.typeCodes[b.type] ?: throw IllegalArgumentException("Band $n: ${b.type} is not supported by ${config.productName}")
            require(b.freqHz in 20.0..20000.0) { "Band $n: ${b.freqHz} Hz outside 20-20000 Hz" }
            require(b.gainDb in config.gainMinDb..12.0) { "Band $n: ${b.gainDb} dB outside ${config.gainMinDb}..12 dB" }
            require(b.q in 0.1..10.0) { "Band $n: Q ${b.q} outside 0.1-10" }
            val gain = if (b.enabled) WalkPlay.jsRound(b.gainDb * 10).toInt() else 0
            FiioRegisters(i, WalkPlay.jsRound(b.freqHz).toInt(), gain, WalkPlay.jsRound(b.q * 100).toInt(), code)
        }
        return FiioSnapshot(config.productName, slot, BANDS, preamp + offsetTenths, registers)
    }

    /** The frames that select [slot], write [profile] into it, save it and read it back. */
    fun planOnExplicitSend(slot: Int, profile: Profile): FiioWritePlan {
        val expected = expected(slot, profile)
        val reads = arrayListOf(querySetting(COUNT), querySetting(PREAMP)).apply {
            for (i in 0 until BANDS) add(querySetting(BAND, i))
        }
        val writes = arrayListOf(
            frame(WRITE, COUNT, listOf(expected.count), FiioEffect.WRITE),
            frame(WRITE, PREAMP, word(expected.preampTenths), FiioEffect.WRITE),
        )
        for (r in expected.bands) {
            writes += frame(WRITE, BAND, listOf(r.index) + word(r.frequencyHz) + word(r.gainTenths) + word(r.qHundredths) + r.typeCode, FiioEffect.WRITE)
        }
        return FiioWritePlan(
            config.productName, slot, expected, frame(WRITE, SLOT, listOf(slot), FiioEffect.WRITE), querySetting(SLOT),
            reads, writes, frame(WRITE, SAVE, listOf(slot), FiioEffect.SAVE), ArrayList(reads), FiioSaveVerification.READ_BACK,
            config.writeGapMs,
        )
    }

    /** The DAC holds [expected]: same slot, count, preamp and bands. */
    fun matches(expected: FiioSnapshot, raw: FiioSnapshot): Boolean =
        expected.activeSlot == raw.activeSlot && expected.count == raw.count &&
            expected.preampTenths == raw.preampTenths && expected.bands.sortedBy { it.index } == raw.bands.sortedBy { it.index }

    /** The slot as an EQ; throws when a band has a type code this model does not list. */
    fun importExact(snapshot: FiioSnapshot): ImportedEq {
        require(snapshot.bands.size == snapshot.count) { "${snapshot.bands.size} bands read for a count of ${snapshot.count}" }
        val bands = snapshot.bands.sortedBy { it.index }.map { r ->
            val type = config.typeCodes.entries.firstOrNull { it.value == r.typeCode }?.key
                ?: throw IllegalArgumentException("Band ${r.index + 1}: type code ${r.typeCode} is not one of ${config.productName}'s")
            Band("b${r.index + 1}", type, r.frequencyHz.toDouble(), r.gainTenths / 10.0, r.qHundredths / 100.0, true)
        }
        return ImportedEq(bands, (snapshot.preampTenths - offsetTenths) / 10.0)
    }

    private fun frame(head: Int, command: Int, data: List<Int>, effect: FiioEffect) = FiioFrame(
        ArrayList(listOf(head, if (head == QUERY) 0x0B else 0x0A, 0, 0, command, data.size) + data.map { it and 0xFF } + END),
        effect,
    )

    companion object {
        /** The native report of FiiO frames. */
        const val REPORT_ID = 7
        const val SLOT = 0x16
        const val BAND = 0x15
        const val PREAMP = 0x17
        const val COUNT = 0x18
        const val NAME = 0x14
        private const val QUERY = 0xBB
        private const val WRITE = 0xAA
        private const val END = 0xEE
        private const val SAVE = 0x13
        private const val BANDS = 10
        private const val MAX_NAME = 8
        private val DEFAULT_FREQS = intArrayOf(31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)

        private fun word(v: Int) = listOf((v shr 8) and 0xFF, v and 0xFF)

        /**
         * The frame at [from] in [raw] when it is the DAC's answer to [command] (its write echo
         * when [echo]); throws otherwise.
         */
        @JvmStatic
        fun settingReply(raw: ByteArray, command: Int, from: Int, echo: Boolean): ByteArray {
            val f = raw.copyOfRange(from, raw.size)
            val head = if (echo) WRITE else QUERY
            require(f.size >= 7 && (f[0].toInt() and 0xFF) == head && (f[4].toInt() and 0xFF) == command) {
                "Not a reply to 0x%02x".format(command)
            }
            val length = f[5].toInt() and 0xFF
            require(f.size >= 7 + length && (f[6 + length].toInt() and 0xFF) == END) { "A truncated reply to 0x%02x".format(command) }
            return f.copyOf(7 + length)
        }
    }
}
