package io.github.talvinor.contour.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.WeakReference
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.core.native_.WalkPlayProfile
import io.github.talvinor.contour.core.native_.WalkPlayResetBackup
import io.github.talvinor.contour.core.target
import java.io.File
import kotlinx.coroutines.CompletableDeferred

/**
 * Controller for one connected USB audio device: session guards, the audio keep-alive
 * track and line logging.
 */
class DeviceController(private val context: Context) {

    /** Bumped whenever the USB session changes; guards compare against the value they captured. */
    internal var connectionEpoch: Long = 0L

    internal val manager: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /** Attach and detach broadcasts seen, so a reset can tell a replug. */
    internal var dacAttaches = 0
    internal var dacDetaches = 0

    private val linkState = mutableStateOf(Link.NO_DAC)
    private val targetState = mutableStateOf<DeviceTarget?>(null)
    private val snapshotState = mutableStateOf<DacSnapshot?>(null)

    /** How far the connection to the attached DAC has got. */
    val link: Link get() = linkState.value

    /** The attached DAC's target, or null with no DAC. */
    val dacTarget: DeviceTarget? get() = targetState.value

    /** The DAC's EQ as last read; null until read and after the DAC goes. */
    val snapshot: DacSnapshot? get() = snapshotState.value

    fun setSnapshot(read: DacSnapshot?) {
        snapshotState.value = read
        updateLink()
    }

    /** The attached DAC that Contour knows, or null. */
    fun findDac(): DacHandle? = manager.deviceList.values.firstNotNullOfOrNull { usb ->
        target(usb)?.let { DacHandle(usb, it, "${usb.deviceName}#$connectionEpoch") }
    }

    private val usbEvents = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> dacAttaches++
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    dacDetaches++
                    connectionEpoch++
                    snapshotState.value = null
                }
            }
            updateLink()
        }
    }

    /** Follows attach, detach and permission answers until [stop]. */
    fun start() {
        val events = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_USB_PERMISSION)
        }
        ContextCompat.registerReceiver(context, usbEvents, events, ContextCompat.RECEIVER_NOT_EXPORTED)
        updateLink()
    }

    fun stop() = context.unregisterReceiver(usbEvents)

    /** Asks the user to let Contour use the attached DAC; the answer comes back as a broadcast. */
    fun requestPermission() {
        val dac = findDac() ?: return
        val answer = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        manager.requestPermission(dac.usb, PendingIntent.getBroadcast(context, 0, answer, PendingIntent.FLAG_MUTABLE))
    }

    private fun updateLink() {
        val dac = findDac()
        targetState.value = dac?.target
        linkState.value = when {
            dac == null -> Link.NO_DAC
            !manager.hasPermission(dac.usb) -> Link.NEEDS_PERMISSION
            snapshot == null -> Link.READY
            else -> Link.CONNECTED
        }
    }

    /**
     * Builds a guard for [DacHandle]: the returned function throws if the connection epoch
     * changed, the device is no longer attached, or its permission was revoked.
     */
    internal val dacSessionGuard: (DacHandle) -> () -> Unit = { handle ->
        val epoch = connectionEpoch
        val deviceId: Int? = handle.usb.deviceId
        {
            check(
                epoch == connectionEpoch &&
                    (deviceId == null || manager.deviceList.values.any { it.deviceId == deviceId }) &&
                    manager.hasPermission(handle.usb)
            ) { "DAC SESSION CHANGED; reconnect and retry" }
        }
    }

    /**
     * Starts a silent looping track routed to the USB output matching [UsbDevice.getProductName].
     * Returns null if no matching output exists or playback could not be started.
     */
    internal val startAudioKeepAlive: (UsbDevice) -> UsbAudioKeepAlive? = keepAlive@{ device ->
        val audio = context.getSystemService(AudioManager::class.java) ?: return@keepAlive null
        // The first USB output whose product name contains the device's name wins, ignoring case.
        // A device without a product name never matches.
        val output = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { info ->
            (info.type == AudioDeviceInfo.TYPE_USB_DEVICE || info.type == AudioDeviceInfo.TYPE_USB_HEADSET) &&
                device.productName?.let { name ->
                    info.productName?.toString()?.contains(name, ignoreCase = true)
                } == true
        }
        if (output == null) {
            UsbLog.line("audio keep-alive: no USB output for ${device.productName}")
            return@keepAlive null
        }
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(48000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(96000)
            .build()
        // Any failure here releases the track so it does not keep holding audio resources, and the
        // result is null.
        runCatching {
            // 48000 shorts are 96000 bytes, which fills the static buffer exactly. At 16-bit
            // stereo that is 24000 frames of silence, half a second at 48 kHz.
            track.write(ShortArray(48000), 0, 48000)
            // Loop points count frames, so 0 to 24000 spans the whole buffer, and a count of -1
            // loops until the track is stopped.
            track.setLoopPoints(0, 24000, -1)
            track.setPreferredDevice(output)
            track.play()
            UsbLog.line("audio keep-alive: silent track on ${output.productName} (id ${output.id})")
            // Blocks the calling thread for 400 ms after playback starts.
            Thread.sleep(400L)
            UsbAudioKeepAlive(track)
        }.onFailure { e ->
            track.release()
            UsbLog.line("audio keep-alive failed: ${e.message}")
        }.getOrNull()
    }

    /** The copy of the DAC's slots and settings taken before a factory reset, as a text file. */
    internal fun saveResetBackup(config: FiioConfig, backup: FiioResetBackup): File =
        saveBackup(config.productName, backup.takenAtMs, backup.toText())

    internal fun saveWalkPlayResetBackup(profile: WalkPlayProfile, backup: WalkPlayResetBackup): File =
        saveBackup(profile.name, backup.takenAtMs, backup.toText())

    /** Writes [text] to a new file in the app's files, named after the DAC and the time it was read. */
    private fun saveBackup(dac: String, takenAtMs: Long, text: String): File {
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "reset-backups").apply { mkdirs() }
        val name = dac.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        return File(dir, "$name-$takenAtMs.txt").apply { writeText(text) }
    }

    /** Logs each line and, if [file] is set, appends it there as well (best effort). */
    internal fun lineLogger(file: File?): (String) -> Unit = { line ->
        UsbLog.line(line)
        if (file != null) {
            try {
                file.appendText(line + "\n")
            } catch (ignored: Throwable) {
                // Writing the log file is optional; failures are ignored.
            }
        }
    }

    /** A save awaiting verification; [result] completes once the outcome is known. */
    class PendingVerify(val save: WeakReference) {
        /**
         * Volatile so a detach set on one thread is seen by others.
         */
        @Volatile
        var detached = false
        /**
         * Elapsed realtime is monotonic, so wall-clock changes do not skew the age of a pending
         * save.
         */
        val startedMs: Long = SystemClock.elapsedRealtime()
        val result = CompletableDeferred<Boolean>()
    }

    private companion object {
        const val ACTION_USB_PERMISSION = "io.github.talvinor.contour.USB_PERMISSION"
    }
}
