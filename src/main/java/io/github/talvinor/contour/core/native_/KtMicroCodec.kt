package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.WalkPlay
import kotlin.math.roundToInt

/**
 * The register protocol of the KT0211L (Kiwi Ears Allegro Mini) over the 0x4B report. A payload
 * is the operation ('R' 82 read, 'W' 87 write, 'S' 83 save), the register, the data length and
 * the data. A register holds four bytes; a band is a pair of them: the frequency register holds
 * the stored frequency (little-endian 16-bit, at the chip's 24 kHz design rate) and the type
 * code, the gain/Q register the gain in tenths of a dB (signed) and Q in thousandths.
 */
object KtMicroCodec {
    const val READ = 82
    const val WRITE = 87
    private const val SAVE = 83

    /** The EQ switch register's value while the EQ is on. */
    const val EQ_ON = 3

    private const val DIGITAL_GAIN = 0x01
    private const val DESIGN_RATE_HZ = 24_000.0
    private const val STREAM_RATE_HZ = 48_000.0

    /** One payload to send and the pause after it. */
    class Frame(val pauseMs: Int, val payload: ByteArray)

    /** The four bytes of one register. */
    data class RegisterValue(@JvmField val register: Int, val value: List<Int>)

    /** One band as the chip holds it. */
    data class KtBand(val index: Int, val nativeType: Int, val qMilli: Int, val gainTenths: Int, val storedFrequencyHz: Int)

    /** The chip's digital DAC gain per channel; [rightDb] is null on a single DAC. */
    data class DigitalGain(val leftDb: Double, val rightDb: Double?)

    /** What a read gave; [writeBlocker] says why nothing may be written, when something does. */
    class Snapshot(
        val model: KtMicroCatalog.Model,
        val deviceKey: String,
        val eqControl: Int,
        val digitalGain: DigitalGain?,
        val bands: List<KtBand>,
        val registers: List<RegisterValue>,
        val writeBlocker: String?,
    )

    fun packet(register: Int, operation: Int, data: List<Int>): ByteArray =
        byteArrayOf(operation.toByte(), register.toByte(), data.size.toByte()) + data.map { it.toByte() }

    /** The save of the registers to flash. */
    fun packet(): ByteArray = byteArrayOf(SAVE.toByte(), 0, 0)

    fun readRegister(register: Int): ByteArray = packet(register, READ, emptyList())

    /** The reads of a snapshot: the EQ switch, then each band's two registers. */
    fun readQueries(model: KtMicroCatalog.Model): List<ByteArray> =
        listOf(readRegister(model.registers.enableRegister)) +
            model.registers.bands.flatMap { listOf(readRegister(it.frequencyRegister), readRegister(it.gainQRegister)) }

    /** The value of [register] in a [reply] to [operation] on the connection [deviceKey]. */
    fun parseRegister(reply: MoondropCodec.Reply, deviceKey: String, register: Int, operation: Int): RegisterValue {
        val p = reply.payload
        require(reply.deviceKey == deviceKey) { "Wrong KT connection/deviceKey" }
        require(p.size >= 7 && u(p, 0) == operation && u(p, 1) == register && u(p, 2) == 4) {
            "Not a reply for register 0x%02x".format(register)
        }
        return RegisterValue(register, (3..6).map { u(p, it) })
    }

    /** The state in [replies] (unmatched replies are ignored); a band register not read throws. */
    fun snapshot(model: KtMicroCatalog.Model, deviceKey: String, replies: List<MoondropCodec.Reply>): Snapshot {
        val byRegister = replies.mapNotNull { r ->
            runCatching { parseRegister(r, deviceKey, u(r.payload, 1), READ) }.getOrNull()
        }.associateBy { it.register }
        fun value(register: Int) = byRegister[register]?.value ?: throw IllegalArgumentException("Register 0x%02x not read".format(register))
        val bands = model.registers.bands.mapIndexed { i, pair ->
            val f = value(pair.frequencyRegister)
            val g = value(pair.gainQRegister)
            KtBand(i, f[2], g[2] or (g[3] shl 8), (g[0] or (g[1] shl 8)).toShort().toInt(), f[0] or (f[1] shl 8))
        }
        val digital = byRegister[DIGITAL_GAIN]?.value?.let { v ->
            when (v[3]) {
                1 -> DigitalGain(v[0].toByte() / 2.0, null)
                2 -> DigitalGain(v[0].toByte() / 2.0, v[1].toByte() / 2.0)
                else -> null
            }
        }
        val blocker = bands.firstOrNull { it.nativeType > 2 }?.let { "Band ${it.index + 1}: unknown type ${it.nativeType}" }
        return Snapshot(
            model, deviceKey, value(model.registers.enableRegister)[0], digital, bands,
            byRegister.values.sortedBy { it.register }, blocker,
        )
    }

    /**
     * The writes that put [profile]'s bands on the chip, the unused ones neutral, then the EQ
     * switch when [eqOn] is given, then the save. Only PEAK bands within the model's limits go.
     */
    fun compile(profile: Profile, snapshot: Snapshot, eqOn: Boolean?): KtWriteMap {
        val model = snapshot.model
        snapshot.writeBlocker?.let { throw IllegalArgumentException(it) }
        require(profile.effectivePreampDb() == 0.0) { "${model.productName} takes no preamp" }
        require(profile.bands.size <= model.bandCount) { "${profile.bands.size} bands; ${model.productName} accepts ${model.bandCount}; no truncation" }
        val bands = (0 until model.bandCount).map { i ->
            val band = profile.bands.getOrNull(i)?.takeIf { it.enabled }
                ?: return@map KtBand(i, 0, 1000, 0, 100)
            val n = i + 1
            require(band.type == FilterType.PEAK) { "Band $n: ${band.type} is not supported by ${model.productName}" }
            require(band.freqHz in 20.0..model.maxFrequencyHz) { "Band $n: ${band.freqHz} Hz outside 20-${model.maxFrequencyHz} Hz" }
            require(band.gainDb in -12.0..12.0) { "Band $n: ${band.gainDb} dB outside -12..12 dB" }
            require(band.q in 0.1..10.0) { "Band $n: Q ${band.q} outside 0.1-10" }
            KtBand(
                i, 0, (band.q * 1000).roundToInt(), WalkPlay.jsRound(band.gainDb * 10).toInt(),
                (band.freqHz * DESIGN_RATE_HZ / STREAM_RATE_HZ).roundToInt(),
            )
        }
        val frames = ArrayList<Frame>()
        for (b in bands) {
            val pair = model.registers.bands[b.index]
            frames += Frame(4, packet(pair.frequencyRegister, WRITE, listOf(b.storedFrequencyHz and 0xFF, b.storedFrequencyHz shr 8, b.nativeType, 0)))
            frames += Frame(4, packet(pair.gainQRegister, WRITE, listOf(b.gainTenths and 0xFF, (b.gainTenths shr 8) and 0xFF, b.qMilli and 0xFF, b.qMilli shr 8)))
        }
        val eqControl = when (eqOn) {
            null -> snapshot.eqControl
            true -> EQ_ON
            false -> 0
        }
        if (eqOn != null) frames += Frame(4, packet(model.registers.enableRegister, WRITE, listOf(eqControl, 0, 0, 0)))
        frames += Frame(8, packet())
        return KtWriteMap(model, snapshot.deviceKey, frames, snapshot.registers.sortedBy { it.register }, bands, eqControl, null)
    }

    /** Global Gain takes steps 1 to 15. */
    fun requireGlobalGainStep(step: Int) = require(step in 1..15) { "Global Gain step $step outside 1-15" }

    fun hexBytes(values: List<Int>): String = values.joinToString(" ") { "%02x".format(it) }

    private fun u(b: ByteArray, i: Int) = if (i < b.size) b[i].toInt() and 0xFF else -1
}
