package io.github.talvinor.contour.core.native_

/** A DAC's exact state in its own protocol's terms. */
sealed class NativeState {
    /** A FiiO slot as read, with the codec that reads it. */
    data class Fiio(val codec: FiioCodec, val raw: FiioSnapshot, val names: Map<Int, String> = emptyMap()) : NativeState()
}
