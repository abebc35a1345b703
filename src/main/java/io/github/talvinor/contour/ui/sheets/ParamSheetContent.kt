/*
 * Lays out the parameter sheet body: a title, a text field labelled with the accepted range, and a
 * row with an optional sign toggle and a Done button. The field's text, error flag and error
 * message live in MutableStates owned by the caller and shared with the apply callback. Both the
 * keyboard Done action and the Done button invoke apply. Any edit clears the error, so a message
 * from a rejected attempt disappears as soon as the text changes.
 */
package io.github.talvinor.contour.ui.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.AppButton
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.resolveArgs
import io.github.talvinor.contour.ui.show
import io.github.talvinor.contour.ui.tune.Param
import java.util.Locale

@Composable
internal fun ParamSheetContent(
    param: Param,
    index: Int,
    model: AppModel,
    apply: () -> Unit,
    focus: FocusRequester,
    valueState: MutableState<TextFieldValue>,
    showError: MutableState<Boolean>,
    errorText: MutableState<UiText?>,
) {
    // Band parameters are titled with the 1-based band number and the parameter label
    val title = if (param == Param.PREAMP) {
        stringResource(R.string.param_preamp)
    } else {
        val context = LocalContext.current
        // The label resource is resolved with an empty argument list and then combined with index
        // + 1, so index 0 is titled as band 1.
        val label = context.getString(param.labelRes, *resolveArgs(context, emptyList()))
        stringResource(R.string.value_title_band, index + 1, label)
    }
    SheetTitle(title)
    val caps = model.protocol.caps
    val range = when (param) {
        Param.FREQ -> stringResource(R.string.value_range_freq)
        // Locale.ROOT keeps a dot as the decimal separator on every device locale, so a minimum of
        // -12 shows as "-12.0".
        Param.GAIN -> stringResource(R.string.value_range_gain, "%.1f".format(Locale.ROOT, caps.gainMinDb), "%.1f".format(Locale.ROOT, caps.gainMaxDb))
        Param.Q -> stringResource(R.string.value_range_q)
        // With preamp rules, the bounds print as whole numbers and a positive maximum gets an
        // explicit plus, so 6 shows as "+6". Otherwise both bounds get one decimal, and the step
        // shows as "1" only when preampStep is exactly 1.0.
        Param.PREAMP -> if (model.protocol.preampRules != null)
            // Whole-dB preamp: bounds only, no step
            stringResource(R.string.value_range_preamp_whole,
                "%.0f".format(Locale.ROOT, model.protocol.preampMin),
                (if (model.protocol.preampMax > 0) "+" else "") +
                    "%.0f".format(Locale.ROOT, model.protocol.preampMax))
        else stringResource(R.string.value_range_preamp_step,
            "%.1f".format(Locale.ROOT, model.protocol.preampMin),
            "%.1f".format(Locale.ROOT, model.protocol.preampMax),
            if (model.protocol.preampStep == 1.0) "1" else "0.1")
    }
    val value = valueState.value
    val isError = showError.value
    // Every change stores the new value and resets both the error flag and the message. Supporting
    // text is attached only while showError is set, and the keyboard offers a number layout whose
    // Done key runs apply.
    OutlinedTextField(
        value = value,
        onValueChange = {
            valueState.value = it
            showError.value = false
            errorText.value = null
        },
        label = { Text(range) },
        placeholder = { Text(if (param == Param.PREAMP) stringResource(R.string.param_preamp) else stringResource(param.labelRes)) },
        modifier = Modifier.fillMaxWidth().focusRequester(focus).testTag("value_input"),
        isError = isError,
        supportingText = if (showError.value) {
            { errorText.value?.let { Text(it.show()) } }
        } else null,
        singleLine = true,
        shape = FIELD,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { apply() }),
    )
    // The buttons split the row equally by weight, so Done takes the full width when no sign
    // toggle is shown.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Signed parameters get a sign toggle next to Done
        if (param == Param.GAIN || param == Param.PREAMP) {
            // The toggle changes valueState through assistSign and does not call apply, so nothing
            // is committed until Done.
            AppButton(
                stringResource(R.string.value_sign),
                { valueState.assistSign() },
                modifier = Modifier.weight(1f).testTag("value_sign"),
            )
        }
        // The button and the keyboard Done action run the same apply callback.
        AppButton(stringResource(R.string.action_done), { apply() }, Modifier.weight(1f).testTag("value_done"), primary = true)
    }
}
