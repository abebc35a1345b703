package io.github.talvinor.contour.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.WeakReference
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.core.native_.FiioReset
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.core.native_.FiioResetFlow
import io.github.talvinor.contour.core.native_.FiioSnapshot
import io.github.talvinor.contour.core.native_.SettingReading
import io.github.talvinor.contour.core.native_.SettingWriteOutcome
import io.github.talvinor.contour.core.native_.WalkPlayProfile
import io.github.talvinor.contour.core.native_.WalkPlayReset
import io.github.talvinor.contour.core.native_.WalkPlayResetBackup
import io.github.talvinor.contour.core.native_.WalkPlayResetFlow
import io.github.talvinor.contour.core.native_.WalkPlaySettings
import io.github.talvinor.contour.core.target
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.sheets.AppSheetsLambda2
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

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

    /** Controller-owned work: reads, scans, writes and the reset run here. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    internal val client = DacClient(manager, { startAudioKeepAlive(it) }, { dacSessionGuard(it) })

    /** One DAC operation at a time; the others wait while any of these is up. */
    var busy by mutableStateOf(false)
    var scanning by mutableStateOf(false)
        private set
    var following by mutableStateOf(false)
    var connecting by mutableStateOf(false)
    var openPending by mutableStateOf(false)
    var renaming by mutableStateOf(false)

    @JvmName("applyBusyNow")
    fun setBusy(value: Boolean) {
        busy = value
    }

    @JvmName("applyScanningNow")
    fun setScanning(value: Boolean) {
        scanning = value
    }

    /** The target of the attached DAC, or the Protocol Micro's when none is attached. */
    val protocol: DeviceTarget get() = dacTarget ?: DeviceTarget.MICRO

    /** A preview stands in for a DAC only in review runs; a real DAC never is one. */
    val dacIsPreview: Boolean get() = false

    var error by mutableStateOf<UiText?>(null)
        private set

    @JvmName("applyErrorNow")
    fun setError(value: UiText?) {
        error = value
    }

    var lastResult by mutableStateOf<WriteResult?>(null)
        private set

    fun showWrite(result: WriteResult) {
        lastResult = result
        result.readBack?.let { setSnapshot(it) }
    }

    /** The lines of [UsbLog], newest last. */
    val log: StateFlow<List<String>> get() = UsbLog.lines

    // --- transfers shown in the UI ---

    enum class Kind { CONNECT_READ, SWITCH, RENAME, SEND }

    var transfers by mutableStateOf(0)
        private set
    var transferring by mutableStateOf(false)
    var transferEndMs by mutableStateOf(0L)
        private set
    val transferActive: Boolean get() = transfers > 0

    fun beginTransfer(kind: Kind) {
        transfers++
        transferring = true
    }

    fun endTransfer(kind: Kind, ms: Long) {
        transfers = (transfers - 1).coerceAtLeast(0)
        transferEndMs = SystemClock.elapsedRealtime()
        UsbLog.line("transfer ${kind.name.lowercase()}: $ms ms")
    }

    // --- reading ---

    var connectReads by mutableStateOf(0)
    var dacSlot by mutableStateOf<Int?>(null)
    var selectedSlot by mutableStateOf<Int?>(null)
        private set
    var returnIndex: Int? = null
    var onConnectRead: ((DacSnapshot) -> Unit)? = null
    var onScanRead: ((DacSnapshot) -> Unit)? = null
    var settingValues by mutableStateOf<Map<String, SettingReading>>(emptyMap())
    var settingsRead by mutableStateOf(false)
    var settingsReading by mutableStateOf(false)
        private set

    @JvmName("applySettingsReadingNow")
    fun setSettingsReading(value: Boolean) {
        settingsReading = value
    }

    @JvmName("applySelectedSlotNow")
    fun setSelectedSlot(slot: Int?) {
        selectedSlot = slot
    }

    /** The slot the DAC plays, as last read. */
    val playingSlot: Int? get() = snapshot?.let { it.nativeState?.raw?.activeSlot ?: it.slot }

    /** What each slot held when last read, by slot. */
    private val slotContents = mutableStateMapOf<Int, SlotContent>()

    fun recordSlot(snapshot: DacSnapshot? = this.snapshot) {
        val content = snapshot?.let { contentOf(it) } ?: return
        content.slot?.let { slotContents[it] = content }
    }

    /** The slot that plays now, once a read said so; null when the DAC has no slots. */
    fun identifyPlayingSlot(): Int? = playingSlot?.takeIf { snapshot?.nativeState != null }

    /** The family settings of a Moondrop or KT DAC come with its EQ read. */
    fun publishFamilySettings() {
        snapshot?.familyState?.let { state -> settingValues = state.readings().associateBy { it.id } }
    }

    /** Forgets the links of slots whose content changed since they were made. */
    fun resolvePending() {
        val content = snapshot?.let { contentOf(it) } ?: return
        val slot = content.slot ?: return
        val link = recordPrefs.getString(linkKey(slot), null) ?: return
        if (link.substringAfter('\n') != content.fingerprint) recordPrefs.edit().remove(linkKey(slot)).apply()
    }

    /** Opens the attached DAC: asks for permission when needed, else reads it. False when there is none. */
    fun connect(): Boolean {
        val dac = findDac() ?: return false
        if (!manager.hasPermission(dac.usb)) {
            requestPermission()
            return true
        }
        if (busy || connecting) return true
        // A pending open is cleared by the connect read; a re-read has none.
        if (snapshot == null) openPending = true
        launchRead(dac, first = snapshot == null)
        return true
    }

    /** Reads the attached DAC again, the first time as the connect read. */
    fun refresh() {
        val dac = findDac() ?: return
        // The slot scan moves the DAC off its slot: a re-read then keeps the connect read's snapshot.
        if (!manager.hasPermission(dac.usb) || busy || connecting || scanning) return
        launchRead(dac, first = snapshot == null)
    }

    /** Re-reads the DAC to follow a slot changed on the device itself. */
    fun follow() {
        val dac = findDac() ?: return
        if (snapshot == null || !manager.hasPermission(dac.usb) || busy || following || scanning) return
        following = true
        scope.launch {
            try {
                read(dac, false)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                UsbLog.line("follow failed: ${e.message}")
            } finally {
                following = false
            }
        }
    }

    fun readActive() = refresh()

    /** The service screen's test write: band 1 of the DAC's EQ [which] lowered by half a dB. */
    @Suppress("UNUSED_PARAMETER")
    fun applyPeq(which: Int) = launchService { serviceTestWrite(it) }

    /** The service screen's flat EQ write. */
    fun closePreset() = launchService { serviceTestWriteFlat(it) }

    private fun launchService(op: suspend (DacHandle) -> Unit) {
        val dac = findDac() ?: return
        if (!manager.hasPermission(dac.usb) || busy) return
        busy = true
        scope.launch { launchOp(op, dac, R.string.dac_write_failed, dac.target, connectionEpoch, "service write", keepSnapshot = true) }
    }

    private fun launchRead(dac: DacHandle, first: Boolean) {
        busy = true
        scope.launch {
            launchOp({ read(it, first) }, dac, R.string.dac_read_failed, dac.target, connectionEpoch, "read", keepSnapshot = !first)
        }
    }

    suspend fun readSettings() = readSettings(connectionEpoch)

    // --- FiiO user-slot scan ---

    var scanStop = false
    val scanned = mutableSetOf<Int>()
    var scanId = 0
        private set
    private var scanJob: Job? = null

    /** Reads each user slot of a FiiO DAC in turn, then returns to the slot it played. */
    fun startScan(handle: DacHandle) {
        val config = handle.target.fiio ?: return
        val native = snapshot?.nativeState ?: return
        scanJob?.cancel()
        scanStop = false
        scanned.clear()
        scanned.add(native.raw.activeSlot)
        val id = ++scanId
        setScanning(true)
        scanJob = scope.launch { startScanJob(connectionEpoch, config, handle, native.raw, native.raw.activeSlot, id) }
    }

    /** Returns the DAC to the slot it played before the scan. */
    suspend fun finishScan(handle: DacHandle, config: FiioConfig, connectRaw: FiioSnapshot, start: Int?, current: Int?) {
        if (start != null && current != null && current != start) abortCleanup(handle, start)
        UsbLog.line("scan: ${scanned.size} of ${config.userSlots.size} slot(s) read")
    }

    suspend fun abortCleanup(handle: DacHandle, start: Int) {
        client.withDevice(handle, indexRequest(client, handle, start, 2))
        dacSlot = start
    }

    // --- what a slot holds and the links to library profiles ---

    /** What a slot or snapshot holds: [holds] says whether a profile sends exactly that. */
    class SlotContent(
        val slot: Int?,
        val fingerprint: String,
        val name: String?,
        val label: String?,
        val unknownUser: Boolean,
        private val snapshot: DacSnapshot,
    ) {
        fun holds(profile: Profile): Boolean = snapshot.matches(profile)
    }

    fun contentOf(snapshot: DacSnapshot): SlotContent? {
        val native = snapshot.nativeState
        val fiio = snapshot.target.fiio
        val slot = native?.raw?.activeSlot ?: snapshot.slot.takeIf { snapshot.familyState == null }
        val fingerprint = listOf(native?.raw, snapshot.familyState?.describe(), snapshot.bands.map { it.registers }, snapshot.preampDb)
            .joinToString("|").hashCode().toString(16)
        return SlotContent(
            slot, fingerprint, slot?.let { native?.names?.get(it) }, slot?.let { fiio?.slotLabels?.get(it) },
            fiio != null && slot in fiio.userSlots && native?.names?.get(slot) == null, snapshot,
        )
    }

    /** Slot links: "profile id\nfingerprint" under [linkKey]. */
    val recordPrefs: SharedPreferences = context.getSharedPreferences("dac-links", Context.MODE_PRIVATE)

    fun linkKey(slot: Int): String = "${dacTarget?.id}:$slot"

    fun setLink(slot: Int, id: String, fingerprint: String) {
        recordPrefs.edit().putString(linkKey(slot), "$id\n$fingerprint").apply()
    }

    /** No slot picker is offered: content without a slot opens at once. */
    val slotPicker: Boolean get() = false

    /** The slot a send writes: the one chosen on the Tune page, else the one that plays. */
    fun destinationSlot(): Int? = selectedSlot ?: playingSlot.takeIf { dacTarget?.fiio != null }

    /** Whether [slot] held [profile] when it was last read. */
    fun holds(slot: Int, profile: Profile): Boolean = slotContents[slot]?.holds(profile) == true

    // --- sending ---

    /** True while the DAC plays the A/B "bypass" EQ rather than the profile. */
    var abBypassed by mutableStateOf(false)

    /**
     * Plays [bands] from the attached DAC's RAM on the slot it was last read on, its saved EQ
     * untouched (the A/B's writes); false when there is no DAC. Throws the refusal of a DAC
     * whose RAM-only writes are not verified.
     */
    suspend fun playTemporary(bands: List<Band>): Boolean {
        val dac = findDac() ?: return false
        val slot = snapshot?.slot ?: 0
        client.withDevice(dac) { transport -> AppSheetsLambda2(client.walkPlaySession(dac, transport, dac.target).first, ArrayList(bands), slot)() }
        return true
    }

    /**
     * Sends [profile] to the attached DAC, reporting the share done to [progress]; null when
     * nothing was sent because there is no DAC or it is busy. A Moondrop that was on another EQ
     * index is switched back afterwards.
     */
    suspend fun write(profile: Profile, progress: ((Float) -> Unit)? = null): WriteResult? {
        val dac = findDac() ?: return null
        if (!manager.hasPermission(dac.usb) || busy || scanning || connecting) return null
        busy = true
        beginTransfer(Kind.SEND)
        val started = SystemClock.elapsedRealtime()
        try {
            val result = client.withDevice(dac, client.write(dac, profile, destinationSlot(), progress)) as WriteResult
            val done = result.pending?.let { pending ->
                val verdict = awaitSave(pending)
                result.copy(verified = verdict.reason == null, mismatches = listOfNotNull(verdict.reason), readBack = verdict.readBack)
            } ?: result
            showWrite(done)
            recordSlot()
            result.previousIndex?.let { returnIndex = it }
            return done
        } finally {
            busy = false
            endTransfer(Kind.SEND, SystemClock.elapsedRealtime() - started)
        }
    }

    /**
     * Writes setting [id] of the attached DAC; [onDone] gets the outcome, or null when nothing
     * was written.
     */
    fun writeSetting(id: String, value: Int, onDone: (SettingWriteOutcome?) -> Unit) {
        val target = dacTarget ?: return onDone(null)
        val epoch = connectionEpoch
        scope.launch {
            when {
                target.moondrop != null || target.ktMicro != null -> {
                    val variant = when {
                        target.ktMicro != null -> if (id == "eq-switch") 0 else 1
                        id == "global-gain" -> 2
                        else -> 3
                    }
                    val op = DacWriteOperation(this@DeviceController, value, variant.toByte())
                    FamilySettingWriter(this@DeviceController, epoch, { op(it) }, onDone, id, value).write()
                }
                else -> SettingWriter(this@DeviceController, epoch, target.walkplayProfile != null, id, value, onDone).run()
            }
        }
    }

    /** The verdict on a save that the DAC finished after a write, with the state read then. */
    class Verdict(val reason: String?, val readBack: DacSnapshot?, val log: String?)

    /**
     * Waits for the DAC to come back after a save that makes it enumerate again, then reads it
     * and checks the save held.
     */
    suspend fun awaitSave(pending: PendingVerify): Verdict {
        val back = awaitDacBack(15_000L) ?: return Verdict("the DAC did not come back after the save", null, "NOT VERIFIED: no DAC")
        return try {
            val read = client.withDevice(back, client.publishedHardware(back)) as DacSnapshot
            setSnapshot(read)
            pending.result.complete(true)
            val map = pending.save.delegate
            Verdict(null, read, if (map == null) null else "VERIFIED after the save")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            pending.result.complete(false)
            Verdict(e.message ?: "no read after the save", null, "NOT VERIFIED: ${e.message}")
        }
    }

    // --- factory reset ---

    var resetUi by mutableStateOf<ResetUi>(ResetUi.Idle)

    @JvmName("applyResetUiNow")
    fun setResetUi(value: ResetUi) {
        resetUi = value
    }

    var resetFile: File? = null
    var resetReplugged = false
    var replugMarkDetaches = 0
    var replugMarkAttaches = 0

    /** Whether the factory reset is offered and verified for the attached DAC. */
    val resetEnabled: Boolean
        get() = dacTarget?.let { t ->
            t.fiio?.let { FiioReset.enabledInApp(it) } ?: t.walkplayProfile?.let { WalkPlayReset.enabled(it) }
        } == true

    val resetRunning: Boolean get() = resetUi is ResetUi.Running || resetUi == ResetUi.Restoring

    /** Starts the confirmed factory reset of the attached DAC in the way of its family. */
    fun confirmReset() {
        val target = dacTarget ?: return
        val fiio = target.fiio
        if (fiio != null) {
            val flow = FiioResetFlow().also { resetFlow = it }
            scope.launch { confirmFactoryReset(fiio, flow, target) }
        } else {
            confirmWalkPlayReset(target.walkplayProfile ?: return, WalkPlayResetFlow().also { resetFlow = it })
        }
    }

    /** The reset under way or last run, whose copy [restoreAfterReset] writes back. */
    private var resetFlow: Any? = null

    /** Writes the copy taken before the factory reset back to the DAC. */
    fun restoreAfterReset() {
        val file = resetFile?.name ?: return
        setResetUi(ResetUi.Restoring)
        when (val flow = resetFlow) {
            is FiioResetFlow -> scope.launch { restoreFiioAfterReset(flow.backup ?: return@launch, flow, file) }
            is WalkPlayResetFlow -> scope.launch { restoreWalkPlayAfterReset(flow.backup ?: return@launch, flow, file) }
        }
    }

    fun dismissFactoryReset() {
        resetUi = ResetUi.Idle
        resetFile = null
    }

    /**
     * Waits for the DAC to be idle and claims it; false when an open stays pending 10 s with no
     * work under way. Work under way (such as the read that follows a reset's result) ends by
     * itself, however long the DAC takes, so it is waited out.
     */
    suspend fun takeDacForReset(): Boolean {
        var idleWaits = 0
        while (busy || scanning || following || connecting || openPending) {
            if (!busy && !scanning && !following && !connecting && ++idleWaits > 400) return false
            delay(25)
        }
        return true
    }

    /** The DAC once it is attached and permitted again, or null after [timeoutMs]. */
    suspend fun awaitDacBack(timeoutMs: Long): DacHandle? = withTimeoutOrNull(timeoutMs) {
        while (true) {
            findDac()?.takeIf { manager.hasPermission(it.usb) }?.let { return@withTimeoutOrNull it }
            delay(100)
        }
        @Suppress("UNREACHABLE_CODE") null
    }

    /** Waits up to two minutes for the DAC to be unplugged and plugged back in since the marks. */
    suspend fun awaitReplug(): Any? = withTimeoutOrNull(120_000L) {
        while (dacDetaches == replugMarkDetaches || dacAttaches == replugMarkAttaches) delay(100)
        resetReplugged = true
        Unit
    }

    fun settingLabel(target: DeviceTarget, id: String): String = settingLabel(target.settings, id)

    fun settingLabel(settings: List<DacSetting>, id: String): String = settings.firstOrNull { it.id == id }?.label ?: id

    /** Reads the DAC and its settings again after a reset changed them. */
    suspend fun reloadAfterReset() {
        val dac = findDac() ?: return
        settingValues = emptyMap()
        settingsRead = false
        runCatching { read(dac, false) }.onFailure { UsbLog.line("read after the reset failed: ${it.message}") }
        readSettings()
    }

    /** The last write test's line, for review runs. */
    var writeTestLine by mutableStateOf("")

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

    /**
     * Backs up the Walk Play settings, sends the factory reset, waits for the
     * DAC to come back and reports what changed against the backup.
     */
    fun confirmWalkPlayReset(
        profile: WalkPlayProfile,
        flow: WalkPlayResetFlow
    ) {
        scope.launch {
            // Set only after this call took the DAC, so a refusal below never clears a busy state
            // that another operation owns.
            var busy = false
            try {
                try {
                    if (!takeDacForReset()) {
                        throw AppFailure(
                            UiText.Res(R.string.reset_failure_busy_nothing_sent),
                            "Contour is still working on the DAC. Nothing was sent."
                        )
                    }

                    val dac = findDac()
                    if (dac == null) {
                        throw AppFailure(
                            UiText.Res(R.string.reset_failure_no_dac),
                            "NO DAC. Nothing was sent."
                        )
                    }
                    if (!manager.hasPermission(dac.usb)) {
                        throw AppFailure(
                            UiText.Res(R.string.reset_failure_no_permission),
                            "NO PERMISSION. Nothing was sent."
                        )
                    }

                    setBusy(true)
                    busy = true

                    // Copy of the current settings, taken before anything is sent.
                    val before = client.readResetBackup(dac)
                    // Written to a file before the reset is sent, so the copy survives if the DAC
                    // never reads back.
                    resetFile = saveWalkPlayResetBackup(profile, before)
                    flow.begin(before)
                    setResetUi(ResetUi.Running(ResetUi.Step.SEND))

                    val ticket = flow.confirm()

                    val sent = client.walkPlayFactoryReset(dac, ticket)
                    flow.sent()
                    UsbLog.line(
                        "reset: ${sent.steps} frame(s) sent" +
                            (sent.note?.let { ", $it" } ?: "")
                    )

                    // Give the DAC time to reboot before looking for it again.
                    setResetUi(ResetUi.Running(ResetUi.Step.WAIT))
                    delay(3000L)

                    // Up to three tries to see the DAC again and read it back.
                    var after: WalkPlayResetBackup? = null
                    var readError: String? = null
                    var attempt = 0
                    // The first wait allows 60 s for the reboot and later ones 30 s, so with three
                    // tries the waits add up to at most 120 s, plus 2 s after each failed read. A
                    // try where the DAC does not show up still counts.
                    while (attempt < 3 && after == null) {
                        val timeoutMs =
                            if (attempt == 0) 60000L
                            else 30000L
                        val back = awaitDacBack(timeoutMs)
                        if (back != null) {
                            setResetUi(ResetUi.Running(ResetUi.Step.READ))
                            try {
                                after = client.readResetBackup(back)
                            } catch (e: Exception) {
                                // Rethrown so cancelling the scope ends the reset instead of
                                // counting as a failed read.
                                if (e is CancellationException) throw e
                                readError = e.message
                                UsbLog.line("reset: read after the reset failed: ${e.message}")
                                delay(2000L)
                            }
                        }
                        attempt++
                    }
                    if (after == null) {
                        throw AppFailure(
                            UiText.Res(R.string.reset_failure_read_after),
                            "The DAC could not be read after the reset (" +
                                (readError ?: "it did not come back") + ")."
                        )
                    }

                    val settings = WalkPlaySettings.of(profile)
                    val changes = flow.compared(
                        after,
                        { id -> settings.any { it.id == id } },
                        { settingLabel(settings, it) }
                    )
                    UsbLog.line("reset: ${changes.size} change(s) against the copy")
                    setResetUi(
                        ResetUi.Result(changes, sent.note, requireNotNull(resetFile).name)
                    )
                } catch (e: Exception) {
                    // Cancellation is passed on rather than shown as a failed reset.
                    if (e is CancellationException) throw e
                    UsbLog.line("reset failed: ${e.message}")
                    // Failures before the flow reaches PERFORMING mean nothing was sent. The last
                    // flag also needs a backup held by the flow.
                    val performing = flow.step >= WalkPlayResetFlow.Step.PERFORMING
                    setResetUi(
                        ResetUi.Failed(
                            FailureText.of(e),
                            resetFile?.name,
                            performing,
                            performing && flow.backup != null
                        )
                    )
                }
            } finally {
                if (busy) setBusy(false)
            }
            // Once the reset was sent, the state shown for the DAC is stale.
            if (flow.step >= WalkPlayResetFlow.Step.PERFORMING) {
                reloadAfterReset()
            }
        }
    }

    private companion object {
        const val ACTION_USB_PERMISSION = "io.github.talvinor.contour.USB_PERMISSION"
    }
}
