package io.github.talvinor.contour.usb

import android.media.AudioTrack
import java.io.Closeable

/** A silent track playing to the DAC, which some DACs need to answer; [close] stops it. */
class UsbAudioKeepAlive(private val track: AudioTrack) : Closeable {
    override fun close() {
        runCatching { track.stop() }
        track.release()
    }
}
