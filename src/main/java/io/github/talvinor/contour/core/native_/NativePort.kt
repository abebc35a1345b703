package io.github.talvinor.contour.core.native_

import java.io.IOException

/** A DAC's native HID report: payloads out, and a reply that [request]'s accept takes. */
interface NativePort {
    fun send(report: Int, payload: ByteArray)

    @Throws(IOException::class)
    fun request(report: Int, payload: ByteArray, accept: (ByteArray) -> Boolean): ByteArray
}
