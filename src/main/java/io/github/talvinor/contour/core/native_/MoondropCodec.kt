package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.core.WalkPlay
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Stateless byte-level codec for the Moondrop native EQ: read queries, reply
// parsers, band encoding and the ordered write sequence.
object MoondropCodec {

    /** The default centre of each band: octaves from 31 Hz, as the WalkPlay factory-flat EQ. */
    @JvmField
    val DEFAULT_FREQS: IntArray = intArrayOf(31, 62, 125, 250, 500, 1000, 2000, 4000)

    /** The write that saves the EQ to flash. */
    private val SAVE = byteArrayOf(1, 1, 0)

    /** The reads the app sends: global gain, band, version, EQ index and pre-gain. */
    private val READS = setOf(3, 9, 12, 15, 35)

    enum class Kind { SLOT, BAND, GLOBAL_GAIN }

    /** One read request, with the band it asks for when it is a band read. */
    class Frame(val kind: Kind, val payload: ByteArray, val band: Int?)

    /** A reply payload together with the connection it arrived on. */
    class Reply(val deviceKey: String, val payload: ByteArray)

    /** A gain register and the name used in its error messages. */
    enum class GainRegister(val what: String, val command: Byte) {
        PRE("pre-gain", 35),
        GLOBAL("global gain", 3),
    }

    /** A raw signed Q8.8 gain as read from the device. */
    class Gain(val raw: Short) {
        val rawQ8: Int get() = raw.toInt()

        val db: Double get() = raw / 256.0
    }

    /** What a read of the DAC gave: the active EQ index, its bands and the gains. */
    class Snapshot(
        val model: MoondropCatalog.Model,
        val activeIndex: Byte,
        val bands: List<RawBand>,
        val preGain: Gain?,
        val globalGain: Gain,
        val firmware: Firmware?,
    )

    /** Version text of a version reply, plus all reply bytes. */
    class Firmware(val software: String, val hardware: List<Int>)

    /** One band's state, as read back from the device. */
    data class RawBand(
        val index: Int,
        val frequencyHz: Int,
        val qQ8: Int,
        val gainQ8: Int,
        val nativeType: Int,
        val bank: Int,
        /** Five little-endian 32-bit coefficient words. */
        val coefficients: List<Int>,
        val coefficientBytes: List<Int>,
    )

    /** The band writes planned for a band list, the pre-gain and every problem found. */
    class Plan(val bands: List<BandWrite>, val preGainDb: Double, val refused: List<String>)

    /** One band as written: Q8.8 q and gain, the native type code and 20 coefficient bytes. */
    class BandWrite(
        val index: Int,
        val frequencyHz: Int,
        val qQ8: Int,
        val gainQ8: Int,
        val nativeType: Int,
        val coefficients: ByteArray,
    ) {
        init {
            require(index in 0..7 && frequencyHz in 1..65535 && qQ8 in 1..32767 && gainQ8 in -32768..32767)
            require(MoondropCatalog.TYPES.containsKey(nativeType)) {
                "Native type $nativeType is not one the manufacturer's tool writes"
            }
            require(coefficients.size == 20)
        }
    }

    /** One register write and the pause that follows it. */
    class WriteStep(
        val payload: ByteArray,
        val delayAfterMs: Long,
        val what: String,
    ) {
        override fun toString(): String =
            "$what: ${payload.joinToString(" ") { "%02x".format(it.toInt() and 0xFF) }}"
    }

    fun nativeCode(type: FilterType): Int =
        MoondropCatalog.TYPES.entries.single { it.value == type }.key

    // --- reads ------------------------------------------------------------

    fun readQueries(model: MoondropCatalog.Model): List<Frame> {
        val slot = listOf(Frame(Kind.SLOT, byteArrayOf(0x80.toByte(), 15), null))
        val bands = (0 until 8).map { index ->
            require(index in 0..7) { "Native Moondrop has eight band indices" }
            Frame(Kind.BAND, byteArrayOf(0x80.toByte(), 9, 0, 0, index.toByte(), 0), index)
        }
        return slot + bands + listOf(
            Frame(Kind.GLOBAL_GAIN, byteArrayOf(0x80.toByte(), 3), null),
            Frame(Kind.SLOT, byteArrayOf(0x80.toByte(), 35), null),
        )
    }

    // --- parsers ----------------------------------------------------------

    /** A copy of the reply payload, once connection, length, report ID and opcode are verified. */
    fun correlated(reply: Reply, deviceKey: String, requestLen: Int,
                   minReplyLen: Int, opcode: Int): ByteArray {
        require(!deviceKey.isBlank() && reply.deviceKey == deviceKey) { "Wrong Moondrop connection/deviceKey" }
        require(requestLen >= minReplyLen && reply.payload.size == requestLen) {
            "Wrong Moondrop payload length; require exact descriptor input length and complete fields"
        }
        val payload = reply.payload.copyOf()
        require((payload[0].toInt() and 0xFF) == 128 && (payload[1].toInt() and 0xFF) == opcode) {
            "Wrong native Moondrop read ID/opcode"
        }
        return payload
    }

    fun parseGain(reply: Reply, deviceKey: String, requestLen: Int, opcode: Int): Gain {
        require(opcode == 3 || opcode == 35)
        val payload = correlated(reply, deviceKey, requestLen, 5, opcode)
        return Gain(u16(3, payload).toShort())
    }

    fun parseSlot(reply: Reply, deviceKey: String, requestLen: Int): Int {
        val payload = correlated(reply, deviceKey, requestLen, 4, 15)
        require(payload[2].toInt() == 0) { "Wrong native EQ index header" }
        return payload[3].toInt() and 0xFF
    }

    fun parseVersion(reply: Reply, deviceKey: String, requestLen: Int): Firmware {
        val payload = correlated(reply, deviceKey, requestLen, 4, 12)
        return Firmware(
            String(payload.copyOfRange(3, payload.size).filter { it.toInt() != 0 }.toByteArray(), Charsets.UTF_8),
            payload.map { it.toInt() and 0xFF },
        )
    }

    /**
     * One band dump, checked against the echoed header and band index and
     * against the active EQ index (byte 35). Type 0 reads as a disabled band;
     * an unknown nonzero type code is rejected.
     */
    fun parseBand(reply: Reply, deviceKey: String, model: MoondropCatalog.Model,
                  index: Int, activeIndex: Int, requestLen: Int): RawBand {
        require(index in 0..7 && activeIndex in 0..255) { "Invalid band index/expected bank" }
        val payload = correlated(reply, deviceKey, requestLen, 36, 9)
        require((payload[2].toInt() and 0xFF) == 24
                && payload[3].toInt() == 0 && (payload[4].toInt() and 0xFF) == index
                && payload[5].toInt() == 0 && payload[6].toInt() == 0) {
            "Native header/index echo missing or out of order"
        }
        val bank = payload[35].toInt() and 0xFF
        require(bank == activeIndex) { "Band bank $bank does not match the active EQ index $activeIndex" }
        val freq = u16(27, payload)
        val q = u16(29, payload).toShort().toInt()
        val gain = u16(31, payload).toShort().toInt()
        val type = payload[33].toInt() and 0xFF
        require(type == 0 || type in MoondropCatalog.TYPES.keys) { "Unknown native type $type" }
        require(type == 0 || (freq in 11..23999 && q > 0)) { "Invalid native band, no disabled/flat filling" }
        val coefficients = (0..4).map { slot ->
            val o = slot * 4
            (payload[o + 7].toInt() and 0xFF) or ((payload[o + 8].toInt() and 0xFF) shl 8) or
                ((payload[o + 9].toInt() and 0xFF) shl 16) or ((payload[o + 10].toInt() and 0xFF) shl 24)
        }
        return RawBand(index, freq, q, gain, type, bank, coefficients,
            (7..26).map { payload[it].toInt() and 0xFF })
    }

    /** Little-endian unsigned 16-bit value at [offset]. */
    fun u16(offset: Int, bytes: ByteArray): Int =
        ((bytes[offset + 1].toInt() and 0xFF) shl 8) or (bytes[offset].toInt() and 0xFF)

    // --- matcher ----------------------------------------------------------

    /** Every difference between the intended band writes and the bands read back. */
    fun matches(writes: List<BandWrite>, activeIndex: Int, raws: List<RawBand>): List<String> {
        val by = raws.associateBy { it.index }
        val out = ArrayList<String>()
        for (write in writes) {
            val index = write.index
            val raw = by[index]
            if (raw == null) { out += "band $index missing"; continue }
            if (raw.nativeType != write.nativeType) out += "band $index type ${write.nativeType} -> ${raw.nativeType}"
            if (raw.frequencyHz != write.frequencyHz) out += "band $index freq ${write.frequencyHz} -> ${raw.frequencyHz}"
            if (raw.qQ8 != write.qQ8) out += "band $index q ${write.qQ8} -> ${raw.qQ8}"
            if (raw.gainQ8 != write.gainQ8) out += "band $index gain ${write.gainQ8} -> ${raw.gainQ8}"
            if (raw.bank != activeIndex) out += "band $index bank $activeIndex -> ${raw.bank}"
            if (raw.coefficientBytes.map { it.toByte() } != write.coefficients.toList())
                out += "band $index coefficients differ"
        }
        return out
    }

    // --- writes -----------------------------------------------------------

    fun gainOnGrid(model: MoondropCatalog.Model, register: GainRegister, db: Double): Double {
        val range = when (register) {
            GainRegister.PRE -> -128.0..0.0
            GainRegister.GLOBAL -> -18.0..0.0
        }
        if (db.isFinite() && db in range) {
            return WalkPlay.jsRound(db * 10.0) / 10.0
        }
        val what = register.what.replaceFirstChar { it.uppercase(Locale.ROOT) }
        throw IllegalArgumentException("$what $db dB outside ${range.start}..${range.endInclusive}")
    }

    fun enableAllPeqPayload(index: Int): ByteArray {
        require(index in 0..255) { "EQ index $index out of range" }
        return byteArrayOf(1, 10, 1, index.toByte())
    }

    /**
     * Encodes one band. Low and high pass get their biquad computed here at
     * 96 kHz and packed as signed little-endian Q30 words (the a-side stored
     * negated); every other type goes through WalkPlay.computeIir.
     * [coefficients], when given, is used as is.
     */
    fun bandWrite(index: Int, band: Band, coefficients: ByteArray?,
                  shelfQScale: Double): BandWrite {
        val type = band.type
        val code = nativeCode(type)
        val freq = WalkPlay.jsRound(band.freqHz).toLong().toInt()
        val q = WalkPlay.jsRound(band.q * (if (Proven.isShelf(type)) shelfQScale else 1.0) * 256.0).toLong().toInt()
        val gain = if (type != FilterType.LOW_PASS && type != FilterType.HIGH_PASS)
            WalkPlay.jsRound(band.gainDb * 256.0).toLong().toInt() else 0
        val bytes = coefficients ?: if (type == FilterType.LOW_PASS || type == FilterType.HIGH_PASS) {
            val w = band.freqHz * 2.0 * PI / 96000.0
            val cosW = cos(w)
            val alpha = sin(w) / (band.q * 2.0)
            val a0 = 1.0 + alpha
            val (b0, b1) = if (type == FilterType.LOW_PASS) {
                val k = 1.0 - cosW
                k / 2.0 to k
            } else {
                val k = 1.0 + cosW
                k / 2.0 to -k
            }
            val values = doubleArrayOf(b0 / a0, b1 / a0, b0 / a0, 2.0 * cosW / a0, -(1.0 - alpha) / a0)
            val packed = ByteArray(20)
            for ((slot, coefficient) in values.withIndex()) {
                val scaled = coefficient * 1.073741824E9
                val value = if (slot < 3) WalkPlay.jsRound(scaled) else -WalkPlay.jsRound(-scaled)
                require(value >= -2.147483648E9 && value <= 2.147483647E9) {
                    "Coefficient $slot=$value not representable as signed Q30"
                }
                val v = value.toLong().toInt()
                for (byte in 0 until 4) packed[slot * 4 + byte] = ((v shr (byte * 8)) and 0xFF).toByte()
            }
            packed
        } else {
            WalkPlay.computeIir(band.freqHz, band.gainDb, band.q, code, 96000.0)
        }
        return BandWrite(index, freq, q, gain, code, bytes)
    }

    /** A disabled band: PEAK at 0 dB, Q 0.707, at the band's default frequency. */
    fun neutralBand(index: Int): BandWrite =
        bandWrite(index, Band("neutral$index", FilterType.PEAK,
            DEFAULT_FREQS[index].toDouble(), 0.0, 0.707, enabled = true), null, 1.0)

    /**
     * Plans all eight band writes for [bands]. Out-of-range values are
     * reported as problems; disabled, missing or unencodable bands become
     * neutral bands.
     */
    fun planFor(model: MoondropCatalog.Model, bands: List<Band>, preGainDb: Double): Plan {
        val shelfQScale = model.shelfQScale
        val problems = ArrayList<String>()
        if (bands.size > 8) {
            problems += "DAWN PRO2 has 8 bands; ${bands.size} given, no truncation"
        }
        if (!(preGainDb.isFinite() && preGainDb in -128.0..0.0)) {
            problems += "$preGainDb dB outside -128.0..0.0 dB"
        }
        val writes = ArrayList<BandWrite>(8)
        for (i in 0 until 8) {
            val band = bands.getOrNull(i)
            val write = if (band != null && band.enabled) {
                val q = band.q
                val gainDb = band.gainDb
                val freqHz = band.freqHz
                val type = band.type
                val number = i + 1
                val isPass = type == FilterType.LOW_PASS || type == FilterType.HIGH_PASS
                if (type !in MoondropCatalog.TYPES.values.toSet()) {
                    problems += "Band $number: $type is not offered for DAWN PRO2"
                }
                if (!(freqHz.isFinite() && freqHz in 20.0..20000.0)) {
                    problems += "Band $number: freq $freqHz Hz outside 20.0-20000.0 Hz"
                }
                if (!isPass && !(gainDb.isFinite() && gainDb in -18.0..12.0)) {
                    problems += "Band $number: gain $gainDb dB outside -18.0..12.0 dB"
                }
                val scale = if (Proven.isShelf(type)) shelfQScale else 1.0
                if (!(q.isFinite() && q in 0.1 / scale..10.0 / scale)) {
                    problems += "Band $number: q $q outside ${0.1 / scale}-${10.0 / scale}"
                }
                runCatching { bandWrite(i, band, null, shelfQScale) }.getOrElse { e ->
                    problems += "Band $number: ${e.message ?: "cannot be encoded"}"
                    neutralBand(i)
                }
            } else {
                neutralBand(i)
            }
            writes += write
        }
        return Plan(writes, preGainDb, problems)
    }

    /** Rejects any report that is not one of the reads or writes the app sends. */
    fun requireSendable(frame: ByteArray) {
        require(frame.size >= 2) { "A Moondrop report is at least two bytes" }
        val reportId = frame[0].toInt() and 0xFF
        val command = frame[1].toInt() and 0xFF
        when (reportId) {
            128 -> require(command in READS) { "Read 0x%02x is not one the app sends".format(command) }
            1 -> when (command) {
                1 -> require(frame.contentEquals(SAVE)) { "An unknown save" }
                15 -> require(frame.size == 4 && (frame[2].toInt() and 0xFF) == 1) { "An unknown index write" }
                3, 35 -> require(frame.size == 5 && (frame[2].toInt() and 0xFF) == 2) { "An unknown gain write" }
                255 -> throw IllegalArgumentException("01 FF is the firmware update entry: never sent")
                4 -> throw IllegalArgumentException("01 04 is the offset save: never sent")
                5 -> throw IllegalArgumentException("01 05 is the flash clear: never sent")
                9 -> require(frame.size == 37 && (frame[2].toInt() and 0xFF) == 33) { "An unknown band write" }
                10 -> require(frame.contentEquals(enableAllPeqPayload(0))) { "An unknown commit" }
                else -> throw IllegalArgumentException("Write 0x%02x is not one the app sends".format(command))
            }
            else -> throw IllegalArgumentException(
                "Report starts with 0x%02x, not a Moondrop read or write".format(reportId))
        }
    }

    /**
     * The register writes in order: EQ index select, one write per band in
     * index order, the commit, pre-gain, global gain as read, and the save.
     */
    fun writeSteps(model: MoondropCatalog.Model, writes: List<BandWrite>,
                   preGainDb: Double, globalGainRaw: Int): List<WriteStep> {
        require(writes.size == 8 && writes.indices.all { writes[it].index == it }) {
            "A Moondrop write covers all 8 bands in order"
        }
        val out = ArrayList<WriteStep>()
        out.add(WriteStep(byteArrayOf(1, 15, 1, 7), maxOf(150L, 160L),
            "select EQ index 7 (as the Hub; the unit may ignore it)"))
        for (write in writes) {
            val bytes = ByteArray(37)
            byteArrayOf(1, 9, 33, 0, write.index.toByte(), 0, 0).copyInto(bytes)
            write.coefficients.copyInto(bytes, 7)
            val frequencyHz = write.frequencyHz
            val qQ8 = write.qQ8
            val gainQ8 = write.gainQ8
            // Little-endian frequency, q and gain, then type, 0, 7, 0 from byte 27.
            val fields = intArrayOf(
                frequencyHz and 0xFF, (frequencyHz and 0xFFFF) shr 8,
                qQ8 and 0xFF, (qQ8 and 0xFFFF) shr 8,
                gainQ8 and 0xFF, (gainQ8 and 0xFFFF) shr 8,
                write.nativeType, 0, 7, 0,
            )
            for ((offset, value) in fields.withIndex()) bytes[27 + offset] = value.toByte()
            out.add(WriteStep(bytes, maxOf(25L, 35L), "write band ${write.index}"))
        }
        out.add(WriteStep(enableAllPeqPayload(0), maxOf(50L, 60L), "commit bands (EQ_COEFF)"))
        require(preGainDb.isFinite() && preGainDb <= 0.0 && -128.0 <= preGainDb) {
            "$preGainDb dB outside -128.0..0.0 dB"
        }
        val preGainQ8 = WalkPlay.jsRound(preGainDb * 256.0).toLong().toInt()
        out.add(WriteStep(gainWrite(GainRegister.PRE, preGainQ8), maxOf(50L, 65L), "write pre-gain $preGainDb"))
        out.add(WriteStep(gainWrite(GainRegister.GLOBAL, globalGainRaw), maxOf(50L, 65L),
            "write global gain back as read (raw Q8.8 $globalGainRaw)"))
        out.add(WriteStep(SAVE, 200L, "save EQ to flash"))
        return out
    }

    /** The write of a gain [register]: its raw Q8.8 word, little-endian. */
    private fun gainWrite(register: GainRegister, rawQ8: Int) =
        byteArrayOf(1, register.command, 2, (rawQ8 and 0xFF).toByte(), ((rawQ8 and 0xFFFF) shr 8).toByte())
}
