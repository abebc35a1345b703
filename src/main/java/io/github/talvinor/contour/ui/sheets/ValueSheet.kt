/*
 * Builds the numeric entry sheet for one band value or the preamp, with small shared helpers: a
 * field shape, a title line and a sign toggle. ValueSheet reads the current profile and selected
 * band and formats the starting text once per profile, band index and param. It then builds an
 * ApplyParamAction holding the profile id, the band binding and that starting text. It passes the
 * action, with the text, error and focus state, to ParamSheetContent.
 */
package io.github.talvinor.contour.ui.sheets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.pal
import io.github.talvinor.contour.ui.tune.Param

/** The shape of the sheets' text fields. */
val FIELD = RoundedCornerShape(14.dp)

/** A sheet's title line. */
@Composable
fun SheetTitle(title: String) {
    Text(title, Modifier.testTag("sheet_title"), style = Type.rowName, color = pal.text)
}

/** [SheetTitle] in its compiled form, as the restart lambdas call it. */
@Suppress("UNCHECKED_CAST")
@JvmName("sheetTitleLowered")
fun SheetTitle(title: String, composer: Composer, changed: Int) {
    val content: @Composable () -> Unit = { SheetTitle(title) }
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/** Puts a minus in front of the typed value, or takes it away. */
fun MutableState<TextFieldValue>.assistSign() {
    val text = value.text
    // Only a leading minus is checked: "5" becomes "-5", "-5" becomes "5", and an empty field
    // becomes "-".
    val signed = if (text.startsWith("-")) text.drop(1) else "-$text"
    // The cursor moves to the end of the new text, so typing continues after the last digit.
    value = TextFieldValue(signed, TextRange(signed.length))
}

/**
 * Types in [param] of the selected band, or the preamp, of the current profile; the sheet is bound
 * to that profile and band and closes when they change underneath.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ValueSheet(model: AppModel, param: Param, onDismiss: () -> Unit) {
    // With no current profile, onDismiss is called and nothing is drawn.
    val profile = model.current ?: return onDismiss()
    val index = model.selectedBand
    val band = profile.bands.getOrNull(index)
    val opened = remember(profile.id, index, param) {
        // A missing band gives no value, so the field opens empty.
        val value = if (param == Param.PREAMP) model.shownPreamp(profile) else band?.let(param::of)
        value?.let { Proven.num(it) } ?: ""
    }
    // Keyed on opened, so the typed text resets whenever the starting value changes, with the
    // cursor at its end.
    val valueState = remember(opened) { mutableStateOf(TextFieldValue(opened, TextRange(opened.length))) }
    val showError = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<UiText?>(null) }
    val focus = remember { FocusRequester() }
    // The preamp binds to no band. A band binds by index and id, so the action is rebuilt if a
    // different band takes the same slot.
    val bind = if (param == Param.PREAMP || band == null) null else index to band.id
    val apply = remember(profile.id, bind, opened) {
        ApplyParamAction(model, Triple(profile.id, bind, opened), onDismiss, param, valueState, errorText, showError)
    }
    ModalBottomSheet(onDismiss, Modifier.testTag("value_sheet"), containerColor = pal.surface) {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ParamSheetContent(param, index, model, apply, focus, valueState, showError, errorText)
        }
    }
    // Focus is requested once; runCatching absorbs the exception thrown if the requester is not
    // attached yet.
    LaunchedEffect(focus) { runCatching { focus.requestFocus() } }
}
