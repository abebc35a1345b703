/*
 * Captures every argument of one ActionsLayer call so the composer can replay it later as a
 * two-argument function, and each replay casts the first argument to GapComposer and passes
 * refreshed changed flags.
 */
package io.github.talvinor.contour.ui.library

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

internal class ActionsLayerLambda(
    private val list: List<RowAction>,
    private val onFirst: () -> Float,
    private val onSecond: () -> Float,
    private val flag: Boolean,
    private val text: String,
    private val onChange: (Side) -> Unit,
    private val modifier: Modifier,
    private val flag2: Boolean,
    private val boolValue: Boolean?,

    private val changed: Int,
    mask: Int,
) : (Any?, Any?) -> Unit {
    private val mask: Short = mask.toShort()

    override fun invoke(obj: Any?, obj2: Any?) {
        val composer = obj as GapComposer
        // The low bit is set on every replay, whatever the saved flags held, before
        // updateChangedFlags adjusts them.
        val changed = updateChangedFlags(this.changed or 1)

        ActionsLayer(
            list, onFirst, onSecond, flag, text, onChange, modifier, flag2, boolValue,
            composer, changed, mask.toInt()
        )
    }
}
