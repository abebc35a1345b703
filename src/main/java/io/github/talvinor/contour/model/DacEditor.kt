package io.github.talvinor.contour.model

import android.os.SystemClock
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.LifecycleCoroutineScope
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.DacImport
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.usb.DacSnapshot
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.FailureText
import io.github.talvinor.contour.usb.indexRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Opening a profile from a DAC: matches what the device reports to a library profile, or creates one from the
 * device's EQ, and makes it the active one.
 */
class DacEditor(
    val model: AppModel,
    val device: DeviceController,
    private val scope: LifecycleCoroutineScope,
) {
    init {
        // A DAC can connect while the library is still loading; in that case the work is deferred until it has loaded.
        device.onConnectRead = { reading ->
            if (model.loading) scope.launch {
                snapshotFlow { model.loading }.first { !it }
                openConnected(reading)
            } else {
                openConnected(reading)
            }
        }

        // A scan read only renames an existing match; it never creates or activates a profile.
        device.onScanRead = { reading ->
            val content = device.contentOf(reading)
            if (content != null) find(content)?.let { id -> nameAfterSlot(id, content) }
        }
    }

    /**
     * The library profile a slot should open for, or null when opening would create one.
     *
     * A stored slot link wins if its fingerprint still matches and its profile still exists; a stale link is dropped.
     */
    private fun find(content: DeviceController.SlotContent): String? {
        content.slot?.let { slot ->
            // Stored as "<profile id>\n<fingerprint>".
            val link = device.recordPrefs.getString(device.linkKey(slot), null)
                ?.split('\n', limit = 2)
                ?.takeIf { it.size == 2 }
                ?.let { it[0] to it[1] }
            if (link != null) {
                val (id, fingerprint) = link
                // A link is trusted only while the slot still holds the same content and the
                // profile is still in the library.
                if (fingerprint == content.fingerprint && model.byId(id) != null) return id
                device.recordPrefs.edit().remove(device.linkKey(slot)).apply()
            }
        }
        // A profile matches if either its current or its saved state is what the slot holds.
        return model.active
            .filter { profile -> content.holds(profile) || content.holds(model.savedProfile(profile)) }
            .sortedWith(
                compareBy<Profile> { it.name != content.name }.thenBy { it.id },
            )
            .firstOrNull()?.id
    }

    /**
     * Gives a profile the slot's name, but only while the profile still carries the default subtitle and one of the
     * generated default names.
     */
    private fun nameAfterSlot(id: String, content: DeviceController.SlotContent) {
        val name = content.name ?: return
        val match = model.byId(id) ?: return
        if (match.name == name || match.subtitle != model.names.subtitle) return
        // A name counts as generated if it equals one of the first profile-count-plus-100 default
        // names; with 3 profiles that is names 1 to 103.
        val defaulted = (1..model.profiles.size + 100).any { model.names.name(it) == match.name }
        if (!defaulted) return
        model.update(id) { it.copy(name = name) }
    }

    /**
     * Opens the profile matching the slot, creating one from the snapshot's EQ when none matches, activates it and
     * links the slot to it. Returns false when nothing could be opened.
     */
    fun open(content: DeviceController.SlotContent, snapshot: DacSnapshot?, renamed: Boolean): Boolean {
        val id =
            find(content)
                ?: snapshot?.importExact()?.let { imported ->
                    when (imported) {
                        is DacImport.Ready -> {
                            val name = content.name ?: content.label
                            val profile = model.create(imported.eq.bands, imported.eq.preampDb, name = name, subtitle = model.names.subtitle, user = renamed)
                            // The band count selects the plural form and also fills a placeholder.
                            val nth = imported.eq.bands.size
                            val warning = imported.warning?.let { UiText.Core(it) }

                            // The notice names the source slot and any import warning, when there are any.
                            model.graphNotice = Pair(
                                when {
                                    name == null && warning == null -> UiText.Plural(R.plurals.from_dac_notice, nth, listOf(nth))
                                    // The first branch already took the case where both are null,
                                    // so here warning is non-null.
                                    name == null -> UiText.Plural(R.plurals.from_dac_notice_warning, nth, listOf(nth, warning!!))
                                    warning == null -> UiText.Plural(R.plurals.from_dac_notice_name, nth, listOf(name, nth))
                                    else -> UiText.Plural(R.plurals.from_dac_notice_name_warning, nth, listOf(name, nth, warning))
                                },
                                System.nanoTime(),
                            )

                            profile.id
                        }

                        is DacImport.Rejected -> {
                            model.notice =
                                Notice(
                                    UiText.Res(
                                        R.string.from_dac_rejected,
                                        listOf(DacSnapshot.refusalText(imported)),
                                    ),
                                    false,
                                )
                            null
                        }
                    }
                } ?: return false

        nameAfterSlot(id, content)
        model.choose(id, renamed)
        // Storing the fingerprint lets a later find reject this link once the slot's content
        // changes.
        content.slot?.let { device.setLink(it, id, content.fingerprint) }
        return true
    }

    /** Switches the DAC to [slot] and opens what it holds. */
    fun select(slot: Int) {
        val handle = device.findDac() ?: return
        if (device.busy || device.scanning || device.connecting) return
        device.busy = true
        device.beginTransfer(DeviceController.Kind.SWITCH)
        val started = SystemClock.elapsedRealtime()
        scope.launch {
            try {
                val read = device.client.withDevice(handle, indexRequest(device.client, handle, slot, 3)) as DacSnapshot
                device.setSnapshot(read)
                device.setSelectedSlot(slot)
                device.recordSlot(read)
                device.contentOf(read)?.let { open(it, read, renamed = false) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                device.setError(UiText.Res(R.string.dac_read_failed, listOf(FailureText.of(e))))
            } finally {
                device.busy = false
                device.endTransfer(DeviceController.Kind.SWITCH, SystemClock.elapsedRealtime() - started)
            }
        }
    }

    /**
     * Opens what is in the DAC right now, unless the library failed to load or a slot picker is pending for a
     * content without a slot.
     */
    fun openConnected(snapshot: DacSnapshot) {
        if (model.loadError) return

        val content = device.contentOf(snapshot) ?: return

        // With the picker enabled, slotless content waits for a choice, unless it is an unknown
        // user's content.
        if (device.slotPicker && content.slot == null && !content.unknownUser) return

        open(content, snapshot, renamed = false)
    }
}
