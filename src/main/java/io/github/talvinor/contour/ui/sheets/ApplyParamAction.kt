/*
 * Validates and commits the value typed into a parameter sheet when Done is pressed. It either
 * writes the preamp through the model or replaces one band through the parameter's setter. Each
 * call first re-checks that the profile, the selected band and the band id still match the
 * request, and dismisses if they do not. Results reach the caller only through the callbacks and
 * shared states. Success calls dismiss. A refusal writes errorText and sets showError, which the
 * sheet's text field reads and clears on the next edit.
 */
package io.github.talvinor.contour.ui.sheets

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.DeviceCapabilities
import io.github.talvinor.contour.core.Preamp
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.tune.Param

/**
 * The parameter Done action: commits the typed field value to the band (or the preamp) and
 * dismisses, or keeps the sheet open with an inline error. [request] binds the edit to a profile
 * id, an optional band (index, id) and the text the field was opened with.
 */
class ApplyParamAction(
    private val model: AppModel,
    private val request: Triple<String, Pair<Int, String>?, String>,
    private val dismiss: () -> Unit,
    private val param: Param,
    private val valueState: MutableState<TextFieldValue>,
    private val errorText: MutableState<UiText?>,
    private val showError: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // With no current profile there is nothing to edit, so the sheet closes without writing
        // anything.
        val profile = model.current ?: return dismiss()
        val current = profile.bands
        val (bindId, bindBand, openedText) = request
        // The sheet is bound to one profile and band; a change underneath closes it
        if (profile.id != bindId) return dismiss()
        if (bindBand != null) {
            val bindIndex = bindBand.first
            // Both the selection and the band id must still match, because an index alone could
            // point at a different band once the band list changes.
            if (model.selectedBand != bindIndex) return dismiss()
            if (current.getOrNull(bindIndex)?.id != bindBand.second) return dismiss()
        }
        if (param == Param.PREAMP) {
            // Commas are accepted as decimal separators, so "-3,5" parses as -3.5. Infinite and
            // NaN results become null.
            val typed = valueState.value.text.trim().replace(',', '.').toDoubleOrNull()
                ?.takeIf { it.isFinite() }
            // Unedited Done dismisses, unless the committed value itself is refused
            if (valueState.value.text == openedText) {
                val committed = profile.preampDb
                val refusal: UiText? = if (committed != null) {
                    // A protocol reason takes priority. Without preamp rules, the committed value
                    // must lie within preampMin..preampMax. With rules, no further check is made.
                    val reason = model.protocol.preampRefusal(current, committed)
                    when {
                        reason != null -> UiText.Core(reason)
                        model.protocol.preampRules == null ->
                            if (committed.isFinite() &&
                                committed in model.protocol.preampMin..model.protocol.preampMax) null
                            else UiText.Res(R.string.preamp_enter_in_range)
                        else -> null
                    }
                } else null
                if (refusal == null) return dismiss()
                errorText.value = refusal
                showError.value = true
                return
            }
            if (typed == null) {
                errorText.value = UiText.Res(R.string.preamp_enter_number)
                showError.value = true
                return
            }
            // A true result means the value was stored. On false, the code below works out which
            // message to show.
            if (model.setPreamp(typed)) return dismiss()
            val refusal: UiText? = if (model.preampAccepted(current, typed)) {
                null
            } else if (typed.isFinite()) {
                // Rule-based (whole-dB) protocols get a specific reason, trying the typed value
                // first and then its Preamp.floorTo(typed, 0.1) value.
                val wholeDb = model.protocol.preampRules != null
                val reason = if (wholeDb) {
                    model.protocol.preampRefusal(current, typed)
                        ?: model.protocol.preampRefusal(current, Preamp.floorTo(typed, 0.1))
                } else null
                var message: UiText = reason?.let { UiText.Core(it) }
                    ?: UiText.Res(R.string.preamp_enter_in_range)
                // Nearest accepted value on the 0.1 grid, searching outwards in both directions
                val nearest: Double? = run search@{
                    if (wholeDb && typed.isFinite()) {
                        val base = Preamp.floorTo(typed, 0.1)
                        // Steps 0..400 reach up to 40.0 on either side of base. For step 3 the
                        // candidates are base+0.3 and then base-0.3, so at equal distance the
                        // higher value wins.
                        for (step in 0 until 401) {
                            for (sign in intArrayOf(1, -1)) {
                                val candidate = Preamp.floorTo(sign * step / 10.0 + base, 0.1)
                                if (model.preampAccepted(current, candidate)) return@search candidate
                            }
                        }
                    }
                    null
                }
                // A whole nearest value prints without decimals, so 3.0 shows as "3" while 2.5
                // stays "2.5".
                if (nearest != null) {
                    message = UiText.Res(
                        R.string.preamp_refusal_nearest,
                        listOf(message,
                        if (nearest == Math.rint(nearest)) nearest.toLong().toString() else nearest.toString()),
                    )
                }
                message
            } else {
                UiText.Res(R.string.preamp_enter_number)
            }
            // A value that preampAccepted allows but setPreamp did not store leaves refusal null,
            // which falls back to the range message.
            errorText.value = refusal ?: UiText.Res(R.string.preamp_enter_in_range)
            showError.value = true
            return
        }
        // An unedited Q field is left as committed rather than re-clamped
        if (param == Param.Q && bindBand != null && valueState.value.text == openedText) return dismiss()
        val text = valueState.value.text
        val caps: DeviceCapabilities? = model.protocol.caps
        val value = text.trim().replace(',', '.').toDoubleOrNull()
            ?.takeIf { it.isFinite() }?.let {
                when (param) {
                    Param.PREAMP -> Preamp.floorTo(it, 0.1)
                    else -> {
                        // Device capabilities, when present, choose the scale. A gain typed above
                        // scale.max becomes scale.max and is then quantized. Q keeps its exact
                        // clamped value.
                        val scale = if (caps == null) param.scale else param.scaleFor(caps)
                        val clamped = it.coerceIn(scale.min, scale.max)
                        if (param != Param.Q) scale.quantize(clamped) else clamped
                    }
                }
            }
        if (value != null && bindBand != null) {
            val index = bindBand.first
            // The band is rebuilt through the parameter's setter from the band at the bound index,
            // which the checks above confirmed is still the bound band.
            model.setBand(index, param.set(current[index], value))
            return dismiss()
        }
        // Reached on unparsable text or when no band is bound; only the first has a message.
        if (value == null) errorText.value = UiText.Res(R.string.preamp_enter_number)
        // With a parsed value but no bound band, the error flag is raised with whatever errorText
        // already holds.
        showError.value = true
    }
}
