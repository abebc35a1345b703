package io.github.talvinor.contour.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.FailureText
import io.github.talvinor.contour.usb.Link
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Sends profiles to the DAC through [device] and runs the A/B compare: while it lasts the DAC
 * plays a flat EQ from its RAM, and leaving it plays the profile's bands back the same way.
 */
class Sender(val device: DeviceController, private val scope: CoroutineScope) {
    /** True while the Tune page is shown, the only place an A/B starts. */
    var foreground by mutableStateOf(false)
    var sendingId by mutableStateOf<String?>(null)
    var sendProgress by mutableStateOf(0f)
    var failedId by mutableStateOf<String?>(null)
    var failure by mutableStateOf<UiText?>(null)
        private set
    var abProfileId by mutableStateOf<String?>(null)
    var abBusy by mutableStateOf(false)
    var abJob: Job? = null
    val abScope: CoroutineScope get() = scope

    val busy: Boolean get() = sendingId != null || device.busy

    /** An A/B is offered once the DAC holds exactly [profile], and stays while the A/B of [profile] plays the bypass. */
    fun canAb(profile: Profile): Boolean = device.link == Link.CONNECTED && (abProfileId == profile.id || device.snapshot?.matches(profile) == true)

    fun onPage(page: Int?) {
        foreground = page == 0
        if (!foreground) leaveAb {}
    }

    /** The profile being edited changed: an A/B of another one ends. */
    fun push(profile: Profile) {
        if (abProfileId != null && abProfileId != profile.id) leaveAb {}
    }

    fun fail(id: String, reason: UiText?) {
        failedId = id
        failure = reason
    }

    /** Sends [profile] to the DAC; once it reads back, it is the profile's sent EQ. */
    fun sendProfile(model: AppModel, profile: Profile) {
        if (busy) return fail(profile.id, null)
        sendingId = profile.id
        sendProgress = 0f
        failedId = null
        release(profile, model::setSent)
    }

    /** Where a send that no model call started records the EQ the DAC took; the app points it at its model. */
    var record: (String, EqState) -> Unit = { _, _ -> }

    /** Writes [profile], already marked as sending, to the DAC; once it reads back, [onSent] gets its EQ. */
    fun release(profile: Profile, onSent: (String, EqState) -> Unit = record) {
        scope.launch {
            try {
                val result = device.write(profile) { sendProgress = it }
                when {
                    result == null -> fail(profile.id, null)
                    result.verified -> onSent(profile.id, EqState(profile.bands, profile.preampDb))
                    else -> fail(profile.id, UiText.Plain(result.mismatches.joinToString("; ")))
                }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                fail(profile.id, FailureText.of(e))
            } finally {
                sendingId = null
            }
        }
    }

    /** Plays a flat EQ from the DAC's RAM in place of [profile]'s, the B of the A/B; a DAC's refusal is the A/B's failure. */
    suspend fun bypass(profile: Profile) {
        pending[profile.id] = profile
        try {
            device.abBypassed = device.playTemporary(emptyList())
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            fail(profile.id, if (e is IllegalStateException) UiText.Core(e.message.orEmpty()) else FailureText.of(e))
        } finally {
            abBusy = false
        }
    }

    /** Ends an A/B, playing its profile's bands from the DAC's RAM again, then calls [onLeft] with whether one was left. */
    fun leaveAb(onLeft: (Boolean) -> Unit) {
        val id = abProfileId ?: return onLeft(false)
        abProfileId = null
        scope.launch {
            abJob?.join()
            val profile = pending.remove(id)
            if (device.abBypassed && profile != null) {
                device.abBypassed = false
                try {
                    device.playTemporary(profile.bands)
                } catch (e: Exception) {
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    fail(id, FailureText.of(e))
                }
            }
            onLeft(true)
        }
    }

    /** The profile of each A/B in progress, to send back when it ends. */
    internal val pending = mutableMapOf<String, Profile>()
}
