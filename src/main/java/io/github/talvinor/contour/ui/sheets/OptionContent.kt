/*
 * Restart body for Option: it keeps the captured arguments and, when invoked, casts the composer
 * to GapComposer and re-runs the compiled Option with them.
 */
package io.github.talvinor.contour.ui.sheets

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags

class OptionContent(
    val title: String,
    val description: String,
    val selected: Boolean,
    val label: String,
    val onClick: () -> Unit,
    changed: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Only the low 16 bits are kept, e.g. 0x10001 becomes 1.
     */
    val changed: Short = changed.toShort()

    override fun invoke(composer: Any?, flags: Any?): Any? {
        val gapComposer = composer as GapComposer
        // The saved flags get their low bit set before normalising; the flags argument of invoke
        // is never read.
        val updateChangedFlags = updateChangedFlags(changed.toInt() or 1)
        Option(title, description, selected, label, onClick, gapComposer, updateChangedFlags)
        return Unit
    }
}
