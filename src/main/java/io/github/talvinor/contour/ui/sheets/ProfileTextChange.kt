/*
 * Handles text edits in the profile sheet: kind 0 caps the name at 18 characters and any other
 * kind caps headphones at 40. The model gets the capped text read back from the state.
 */
package io.github.talvinor.contour.ui.sheets

import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.model.AppModel

class ProfileTextChange(
    val model: AppModel,
    val id: String,
    val state: MutableState<String>,
    val kind: Byte,
) : Function1<Any?, Any?> {
    override fun invoke(input: Any?): Any? {
        val text = input as String
        when (kind.toInt()) {
            0 -> {
                state.value = text.take(18)
                val value = state.value
                model.update(id) { it.copy(name = value) }
            }
            else -> {
                state.value = text.take(40)
                val value = state.value
                model.update(id) { it.copy(headphones = value) }
            }
        }
        return Unit
    }
}
