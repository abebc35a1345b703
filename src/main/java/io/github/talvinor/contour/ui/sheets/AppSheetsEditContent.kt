/*
 * Builds the bottom-sheet editor for one equalizer profile in AppModel. EditSheet looks up the
 * profile and dismisses at once if it is gone. Otherwise it keeps the name and headphones text in
 * state keyed by the profile id and works out whether a preamp can be stated. It then hands
 * EditSheetContent to an EditSheet overload together with the sheet title. EditSheetContent writes
 * every edit straight back to the model, so nothing waits for Done. EditSheetBody lays out a
 * title, content and Done button, and clearFocusOnTap gives a modifier that drops keyboard focus
 * on taps.
 */
package io.github.talvinor.contour.ui.sheets

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.GapComposerLambda0
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.AppButton
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.kit.ProfileIcons
import io.github.talvinor.contour.ui.pal

/**
 * Draws the sheet's fields and actions for profile id, where shareValue is null exactly when the
 * preamp lookup failed; share and save stay disabled in that case.
 */
@Composable
private fun EditSheetContent(
    nameState: MutableState<String>,
    model: AppModel,
    id: String,
    headphonesState: MutableState<String>,
    shareValue: Double?,
    context: Context,
    onSave: (AppModel, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each keystroke updates both the local state, which drives the field's text, and the model
    // through rename, so the model sees every intermediate value, including an empty name.
    OutlinedTextField(
        value = nameState.value,
        onValueChange = { nameState.value = it; model.rename(id, it) },
        label = { Text(stringResource(R.string.edit_name)) },
        singleLine = true,
        shape = FIELD,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        modifier = Modifier.fillMaxWidth().testTag("edit_name"),
    )
    // Like the name field, but a profile with no headphones starts from an empty string, and
    // clearing the text passes an empty string to setHeadphones rather than null.
    OutlinedTextField(
        value = headphonesState.value,
        onValueChange = { headphonesState.value = it; model.setHeadphones(id, it) },
        label = { Text(stringResource(R.string.edit_headphones)) },
        singleLine = true,
        shape = FIELD,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        modifier = Modifier.fillMaxWidth().testTag("edit_headphones"),
    )
    Text(stringResource(R.string.edit_icon), color = pal.textDim, style = Type.label)
    // Read from the model rather than kept in local state, so selection follows whatever
    // selectIcon stored; a null icon leaves no box highlighted.
    val currentIcon = model.byId(id)?.icon
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.testTag("edit_icons"),
    ) {
        // Icons are laid out five to a row, so a count that is not a multiple of five, for example
        // twelve, gives rows of 5, 5 and 2.
        ProfileIcons.ALL.chunked(5).forEach { rowIcons ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each entry destructures into its key, which is what gets compared and stored,
                // and the vector drawn for it.
                rowIcons.forEach { (key, glyph) ->
                    val selected = key == currentIcon
                    // Weight one with a square aspect ratio splits each row's width evenly among
                    // its boxes, and the 48 dp minimum height keeps each box a usable touch
                    // target.
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .heightIn(min = 48.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (selected) pal.accent else MaterialTheme.colorScheme.surfaceContainerLow)
                            .clickable { model.selectIcon(id, key) }
                            .testTag("icon_$key"),
                    ) {
                        // Any key not listed, including spiral itself, falls through to the spiral
                        // description, so adding an icon without a branch here gives it that
                        // label.
                        Icon(
                            imageVector = glyph,
                            contentDescription = stringResource(
                                when (key) {
                                "headphones" -> R.string.profile_icon_headphones
                                "speaker" -> R.string.profile_icon_speaker
                                "anchor" -> R.string.profile_icon_anchor
                                "circle" -> R.string.profile_icon_circle
                                "coffee" -> R.string.profile_icon_coffee
                                "in-ear" -> R.string.profile_icon_in_ear
                                "mountain" -> R.string.profile_icon_mountain
                                "snowflake" -> R.string.profile_icon_snowflake
                                "eye" -> R.string.profile_icon_eye
                                "sun" -> R.string.profile_icon_sun
                                "bolt" -> R.string.profile_icon_bolt
                                "drop" -> R.string.profile_icon_drop
                                "leaf" -> R.string.profile_icon_leaf
                                "moon" -> R.string.profile_icon_moon
                                "note" -> R.string.profile_icon_note
                                "star" -> R.string.profile_icon_star
                                "wave" -> R.string.profile_icon_wave
                                "flame" -> R.string.profile_icon_flame
                                "triangle" -> R.string.profile_icon_triangle
                                else -> R.string.profile_icon_spiral
                            },
                            ),
                            modifier = Modifier.size(26.dp),
                            tint = if (selected) pal.onAccent else pal.text,
                        )
                    }
                }
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Sharing runs immediately with the current model state through shareProfile.
        AppButton(stringResource(R.string.edit_share), { shareProfile(context, model, id) }, Modifier.weight(1f).testTag("edit_share"), enabled = shareValue != null)
        // Saving goes through the onSave lambda from EditSheet, which also carries startSaveTxt.
        AppButton(stringResource(R.string.edit_save_txt), { onSave(model, id) }, Modifier.weight(1f).testTag("edit_save_txt"), enabled = shareValue != null)
    }
    // Explains why the two buttons above are disabled, shown only when no preamp could be stated.
    if (shareValue == null) {
        Text(stringResource(R.string.edit_cannot_share))
    }
    // A profile missing from the model counts as clear, which keeps the clear button disabled.
    val isClear = model.byId(id)?.let { AppModel.isClear(it) } ?: true
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The model changes first, then the sheet closes, so the duplicate exists by the time the
        // caller sees the dismissal.
        AppButton(
            label = stringResource(R.string.edit_duplicate),
            onClick = { model.duplicate(id); onDismiss() },
            modifier = Modifier.weight(1f).testTag("edit_duplicate"),
        )
        // Disabled when the profile is already clear, so clearing is never offered when it would
        // change nothing.
        AppButton(
            label = stringResource(R.string.action_clear_eq),
            onClick = { model.clear(id); onDismiss() },
            modifier = Modifier.weight(1f).testTag("edit_clear"),
            enabled = !isClear,
        )
    }
    Text(
        stringResource(R.string.edit_clear_note),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Shares profile [id] as Equalizer APO text through the system share sheet. */
fun shareProfile(context: Context, model: AppModel, id: String) {
    // The work is delegated to a GapComposerLambda0 built from the model, id, context and the
    // constant 22, and invoked immediately.
    GapComposerLambda0(model, id, context, 22).invoke()
}

/**
 * The edit sheet of profile [id]: name, headphones, icon, share and save as text (through
 * [startSaveTxt]), duplicate and clear.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditSheet(model: AppModel, id: String, onDismiss: () -> Unit, startSaveTxt: (String, String) -> Unit) {
    // If the profile has vanished, onDismiss is called and its Unit is returned, so nothing of the
    // sheet is composed.
    val profile = model.byId(id) ?: return onDismiss()
    val context = LocalContext.current
    // Keyed on id, so switching profiles resets the field, while later changes to the stored name
    // do not overwrite what is being typed.
    val nameState = remember(id) { mutableStateOf(profile.name) }
    val headphonesState = remember(id) { mutableStateOf(profile.headphones ?: "") }
    // Export needs a preamp the app can state for the profile.
    val shareValue = runCatching { model.shownPreamp(profile) }.getOrNull()
    // Built from the same GapComposerLambda0 as shareProfile, but with startSaveTxt and the
    // constant 23 in place of the context and 22.
    val onSave: (AppModel, String) -> Unit = { m, profileId -> GapComposerLambda0(m, profileId, startSaveTxt, 23).invoke() }
    // The overload receives the model, the localized title and onDismiss, with the content
    // supplied as the trailing lambda.
    EditSheet(model, stringResource(R.string.edit_title), onDismiss) {
        EditSheetContent(nameState, model, id, headphonesState, shareValue, context, onSave, onDismiss)
    }
}

/** The edit sheet's column: [title], [content], and a Done button that calls [onDone]. */
@Composable
internal fun EditSheetBody(title: String, onDone: () -> Unit, content: @Composable () -> Unit) {
    // Padding and 12 dp spacing apply to everything in the sheet, including whatever content
    // supplies.
    Column(Modifier.fillMaxWidth().padding(20.dp).testTag("edit_sheet"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SheetTitle(title)
        content()
        // The only primary button in the sheet, placed after the content so it always comes last.
        AppButton(stringResource(R.string.action_done), onDone, Modifier.fillMaxWidth().testTag("edit_done"), primary = true)
    }
}

/** Clears the focus, and with it the keyboard, when a tap lands on nothing that takes it. */
@Composable
internal fun clearFocusOnTap(): Modifier {
    val focus = LocalFocusManager.current
    // Keying pointerInput on the focus manager restarts the tap detector if a different manager is
    // provided.
    return Modifier.pointerInput(focus) { detectTapGestures { focus.clearFocus() } }
}

