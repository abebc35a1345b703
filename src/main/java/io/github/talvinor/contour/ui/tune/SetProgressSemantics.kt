/*
 * Fills a semantics receiver for a slider from values captured at construction. The set-progress
 * action is backed by SetProgressAction on the same scale, so accessibility input is bounded just
 * like the slider's range.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import io.github.talvinor.contour.ui.kit.Scale

/** Slider semantics: description, min..max range, enabled state and a set-progress action. */
internal class SetProgressSemantics(
    private val description: String,
    private val value: Double,
    private val scale: Scale,
    private val enabled: Boolean,
    private val onChange: (Double) -> Unit,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = description
        receiver[SemanticsProperties.ProgressBarRangeInfo] = ProgressBarRangeInfo(
            value.toFloat(), scale.min.toFloat()..scale.max.toFloat(),
        )
        // The action is still attached when disabled, but SetProgressAction then returns false and
        // does not call onChange.
        if (!enabled) receiver[SemanticsProperties.Disabled] = Unit
        // A null label leaves the action with its default label.
        receiver[SemanticsActions.SetProgress] = AccessibilityAction(null, SetProgressAction(enabled, scale, value, onChange))
    }
}
