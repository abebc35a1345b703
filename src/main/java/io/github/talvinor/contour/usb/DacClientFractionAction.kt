/*
 * Holds two two-argument actions behind one function object, chosen by classId: 0 turns an Int
 * count and an Int total into a Float fraction passed to function, and any other value draws a
 * composable cancel button whose click calls function with null.
 */
package io.github.talvinor.contour.usb

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

class DacClientFractionAction(
    val function: (Any?) -> Unit,
    val classId: Byte,
) : (Any?, Any?) -> Any? {

    // Cancel button of the import dialog.
    private val cancelButton: @Composable () -> Unit = {
        TextButton(
            onClick = { function(null) },
            modifier = Modifier.testTag("import_cancel"),
        ) {
            Text(stringResource(android.R.string.cancel))
        }
    }

    override fun invoke(soFar: Any?, of: Any?): Any? {
        when (this.classId.toInt()) {
            // The division is in Float, so 3 of 4 gives 0.75f, and a total of 0 gives Infinity or
            // NaN rather than throwing.
            0 -> { this.function((soFar as Int).toFloat() / (of as Int)) }
            else -> {
                // A composable lambda is invoked with the composer and its change flags.
                @Suppress("UNCHECKED_CAST")
                (cancelButton as (Composer, Int) -> Unit)(soFar as Composer, of as Int)
            }
        }
        return Unit
    }
}
