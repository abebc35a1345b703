package io.github.talvinor.contour.core

import kotlin.math.floor

/**
 * The WalkPlay HID protocol: 64-byte reports with id 0x4B, then a group (0x01 write, 0x80 read),
 * a command, a length and the data. A band reply or write holds, after the report id and its
 * header: band index at 5, 20 coefficient bytes from 6, frequency at 26, Q x256 at 28, gain x256
 * at 30 (little-endian 16-bit), the type code at 32 and, in a slot reply, the slot at 36.
 */
object WalkPlay {
    const val REPORT_ID = 0x4B
    private const val BAND = 0x09

    /** Native type codes, as the DACs and their reset backups hold them. */
    private val codes = mapOf(
        FilterType.LOW_SHELF to 1, FilterType.PEAK to 2, FilterType.HIGH_SHELF to 3,
        FilterType.LOW_PASS to 4, FilterType.HIGH_PASS to 5,
    )

    /** One band's register words. */
    data class Registers(
        @JvmField val index: Int,
        @JvmField val freq: Int,
        @JvmField val q256: Int,
        @JvmField val gain256: Int,
        @JvmField val typeCode: Int,
    )

    /** One band as it is written; the coefficients are computed at [coefficientRateHz]. */
    data class BandWrite(
        @JvmField val index: Int,
        val freq: Int,
        val gainDb: Double,
        val q: Double,
        @JvmField val typeCode: Int,
        val coefficientRateHz: Double,
    ) {
        fun registers() = Registers(index, freq, jsRound(q * 256).toInt(), jsRound(gainDb * 256).toInt(), typeCode)
    }

    /** One band as read from the DAC; type code 0 is a disabled band. */
    data class DeviceBand(val registers: Registers, val enabled: Boolean, val type: FilterType)

    /** A report of [REPORT_ID] followed by [bytes], zero-padded to 64 bytes. */
    @JvmStatic
    fun report(vararg bytes: Int): ByteArray {
        require(bytes.size <= 63) { "A WalkPlay report holds 63 bytes" }
        return ByteArray(64).also { r ->
            r[0] = REPORT_ID.toByte()
            bytes.forEachIndexed { i, b -> r[i + 1] = b.toByte() }
        }
    }

    /** A reply to the read of [command]: 0x4B 0x80 command. */
    @JvmStatic
    fun isReply(command: Int, bytes: ByteArray): Boolean =
        bytes.size >= 4 && bytes[0] == REPORT_ID.toByte() && bytes[1] == 0x80.toByte() && u(bytes, 2) == command

    /** JavaScript's Math.round: halves go up. */
    @JvmStatic
    fun jsRound(x: Double): Double = floor(x + 0.5)

    fun typeCode(type: FilterType): Int = codes[type] ?: throw IllegalArgumentException("$type has no WalkPlay type code")

    private fun typeOf(code: Int): FilterType? = codes.entries.firstOrNull { it.value == code }?.key

    /** The Q a register of [q256] stands for: shelves carry Q scaled by the device's shelf scale. */
    fun intendedQ(q256: Int, type: FilterType?, caps: DeviceCapabilities): Double =
        q256 / 256.0 / (if (type != null && Proven.isShelf(type)) caps.shelfQScale else 1.0)

    /** [band] as a write at [index]; shelves carry their Q scaled by the device's shelf scale. */
    fun bandWrite(index: Int, band: Band, caps: DeviceCapabilities): BandWrite = BandWrite(
        index, jsRound(band.freqHz).toInt(), band.gainDb,
        band.q * (if (Proven.isShelf(band.type)) caps.shelfQScale else 1.0), typeCode(band.type),
        caps.coefficientRateHz,
    )

    /** The Protocol Micro's factory-flat band at [index]. */
    fun factoryFlat(index: Int): BandWrite = DeviceProtocol.MICRO.flatBand(index)

    /**
     * The Protocol Micro's reports that play [bands] from its RAM on [slot]: every band slot
     * (disabled ones and those past [bands] flat), then the apply; no save, so the saved EQ stays.
     */
    fun temporaryBandSequence(slot: Int, bands: List<Band>): List<DeviceProtocol.WriteStep> {
        val protocol = DeviceProtocol.MICRO
        // The plan fills the band slots; its preamp is not written, so 0 dB only stands in for it.
        val ready = when (val plan = protocol.plan(bands, 0.0)) {
            is DevicePlan.Ready -> plan
            is DevicePlan.Rejected -> throw IllegalArgumentException(plan.issues.joinToString("; "))
        }
        return ready.bands.map { DeviceProtocol.WriteStep(bandWriteReport(it, slot, protocol.data.bandLen.toInt()), 20) } +
            DeviceProtocol.WriteStep(report(0x01, 0x05, 0), 50)
    }

    /**
     * The biquad of one band ([Dsp.biquad]) at [rateHz], as five signed little-endian Q30 words:
     * b0, b1, b2, then a1 and a2 negated, all divided by a0.
     */
    @JvmStatic
    fun computeIir(freqHz: Double, gainDb: Double, q: Double, typeCode: Int, rateHz: Double): ByteArray {
        val type = typeOf(typeCode) ?: throw IllegalArgumentException("Type code $typeCode has no filter")
        val c = Dsp.biquad(type, freqHz, gainDb, q, rateHz)
        val words = doubleArrayOf(c[0] / c[3], c[1] / c[3], c[2] / c[3], -c[4] / c[3], -c[5] / c[3])
        val out = ByteArray(20)
        words.forEachIndexed { slot, v ->
            val q30 = jsRound(v * 1.073741824E9)
            require(q30 >= Int.MIN_VALUE && q30 <= Int.MAX_VALUE) { "Coefficient $slot=$q30 not representable as signed Q30" }
            val bits = q30.toLong().toInt()
            for (byte in 0 until 4) out[slot * 4 + byte] = (bits shr (byte * 8)).toByte()
        }
        return out
    }

    /** The write report of one band into [slot]; the band goes to register [indexBase] + index. */
    @JvmStatic
    fun bandWriteReport(write: BandWrite, slot: Int, indexBase: Int): ByteArray {
        val r = write.registers()
        require(r.freq in 0..0xFFFF) { "frequency ${r.freq} Hz does not fit 16 bits" }
        require(r.q256 in 1..0xFFFF) { "Q ${write.q} does not fit 16 bits" }
        require(r.gain256 in Short.MIN_VALUE..Short.MAX_VALUE) { "gain ${write.gainDb} dB does not fit 16 bits" }
        val coefficients = computeIir(r.freq.toDouble(), write.gainDb, write.q, r.typeCode, write.coefficientRateHz)
        return report(
            0x01, BAND, 32, indexBase + r.index, r.index,
            *coefficients.map { it.toInt() and 0xff }.toIntArray(),
            r.freq and 0xff, r.freq shr 8, r.q256 and 0xff, r.q256 shr 8, r.gain256 and 0xff, (r.gain256 shr 8) and 0xff,
            r.typeCode, 0, 0, 0, slot,
        )
    }

    /** The band of a band reply or write report. */
    fun parseBand(index: Int, frame: ByteArray): DeviceBand {
        require(frame.size >= 37 && u(frame, 5) == index) { "Not a reply for band $index" }
        val code = u(frame, 32)
        val registers = Registers(
            index, u16(frame, 26), u16(frame, 28), (u16(frame, 30)).toShort().toInt(), code,
        )
        val type = if (code == 0) FilterType.PEAK else typeOf(code) ?: throw IllegalArgumentException("Band $index: unknown type code $code")
        return DeviceBand(registers, code != 0, type)
    }

    /** The firmware version of a version reply: the printable bytes after the header. */
    @JvmStatic
    fun parseVersion(frame: ByteArray): String {
        val length = u(frame, 3).coerceAtMost(frame.size - 4)
        return String(frame, 4, length, Charsets.US_ASCII).trimEnd('\u0000')
    }

    private fun u(b: ByteArray, i: Int) = b[i].toInt() and 0xff

    private fun u16(b: ByteArray, i: Int) = u(b, i) or (u(b, i + 1) shl 8)
}
