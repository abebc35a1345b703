package io.github.talvinor.contour.core.native_

/**
 * A planned KT write: the frames to send, and what the chip should hold after them (the bands,
 * the EQ switch and, for a Global Gain write, that register) for the check after the save.
 */
class KtWriteMap(
    val model: KtMicroCatalog.Model,
    val deviceKey: String,
    val frames: List<KtMicroCodec.Frame>,
    val registers: List<KtMicroCodec.RegisterValue>,
    val bands: List<KtMicroCodec.KtBand>,
    val eqControl: Int,
    val globalGain: KtMicroCodec.RegisterValue?,
)
