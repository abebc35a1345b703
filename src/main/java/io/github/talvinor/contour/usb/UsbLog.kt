package io.github.talvinor.contour.usb

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The USB log: Logcat, and the last lines for the debug screen. */
object UsbLog {
    private const val KEEP = 500
    private val state = MutableStateFlow<List<String>>(emptyList())

    /** The newest [KEEP] lines, oldest first. */
    val lines: StateFlow<List<String>> = state

    @JvmStatic
    fun line(text: String) {
        Log.i("ContourUsb", text)
        synchronized(state) { state.value = (state.value + text).takeLast(KEEP) }
    }

    /** The first [n] bytes of [bytes] in hex, space-separated. */
    @JvmStatic
    fun hex(n: Int, bytes: ByteArray): String =
        bytes.take(n.coerceIn(0, bytes.size)).joinToString(" ") { "%02x".format(it.toInt() and 0xff) }
}
