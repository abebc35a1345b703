package io.github.talvinor.contour.core.native_

import androidx.compose.ui.node.LayoutNodeLambda3
import androidx.lifecycle.WeakReference
import io.github.talvinor.contour.usb.WalkPlayPort

/**
 * One session on a Moondrop or KT Micro DAC through the 0x4B port: [model] is the catalog model,
 * [io] the guarded I/O over [port], and [lastRead] the last snapshot or KT write map.
 */
class FamilySession private constructor(val model: Any, port: WalkPlayPort) {
    constructor(model: MoondropCatalog.Model, port: WalkPlayPort) : this(model as Any, port)
    constructor(model: KtMicroCatalog.Model, port: WalkPlayPort) : this(model as Any, port)

    val io = WeakReference(port)
    val port: WalkPlayPort = port
    var lastRead: Any? = null

    /** The length of an input report's payload, which every Moondrop reply must have. */
    private val replyLength: Int
        get() = if (port.t.nativeReports != null) port.payloadSize(NativeHidReports.Kind.INPUT) else 63

    /** Sends [frame] and returns the reply that echoes its first two bytes ([operation] for KT). */
    fun reply(frame: ByteArray, operation: Int): MoondropCodec.Reply {
        val payload = io.request(frame) { (it[0].toInt() and 0xFF) == operation && it[1] == frame[1] }
        return MoondropCodec.Reply(port.deviceKey, payload)
    }

    /** Reads a KT Micro's EQ registers. */
    fun read(): KtMicroCodec.Snapshot = LayoutNodeLambda3(this, 15).invoke() as KtMicroCodec.Snapshot

    /** Reads a Moondrop's active EQ index, its bands, the global gain and, with [preGain], the pre-gain. */
    fun read(preGain: Boolean): MoondropCodec.Snapshot {
        val catalog = model as MoondropCatalog.Model
        val key = port.deviceKey
        val frames = MoondropCodec.readQueries(catalog)
        val index = MoondropCodec.parseSlot(reply(frames.first().payload, 0x80), key, replyLength)
        val bands = frames.filter { it.kind == MoondropCodec.Kind.BAND }.map { frame ->
            val answer = io.request(frame.payload) { it[1] == frame.payload[1] && it[4] == frame.payload[4] }
            MoondropCodec.parseBand(MoondropCodec.Reply(key, answer), key, catalog, frame.band!!, index, replyLength)
        }
        val global = MoondropCodec.parseGain(reply(byteArrayOf(0x80.toByte(), 3), 0x80), key, replyLength, 3)
        val pre = if (!preGain) null else runCatching {
            MoondropCodec.parseGain(reply(frames.last().payload, 0x80), key, replyLength, 35)
        }.getOrNull()
        return MoondropCodec.Snapshot(catalog, index.toByte(), bands, pre, global, null)
    }

    /** Sends a KT write map frame by frame, each followed by its pause. */
    fun run(map: KtWriteMap) {
        for (frame in map.frames) {
            io.send(frame.payload)
            io.pause(frame.pauseMs.toLong())
        }
    }

    /** Switches a Moondrop to EQ [index] and returns the index it then reports. */
    fun selectEqIndex(index: Int): Int {
        val write = byteArrayOf(1, 15, 1, index.toByte())
        MoondropCodec.requireSendable(write)
        io.send(write)
        io.pause(160)
        val key = port.deviceKey
        return MoondropCodec.parseSlot(reply(MoondropCodec.readQueries(model as MoondropCatalog.Model).first().payload, 0x80), key, replyLength)
    }

    fun writeGain(register: MoondropCodec.GainRegister, db: Double): WriteOutcome =
        GainWriteAction(this, register, db).invoke() as WriteOutcome
}
