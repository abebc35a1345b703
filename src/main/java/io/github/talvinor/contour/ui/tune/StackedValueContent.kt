/*
 * Captures the arguments for one StackedValue and draws it when invoked, passing each one on
 * unchanged.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Implementing the composable function type lets an instance stand wherever a composable lambda is
 * accepted.
 */
internal class StackedValueContent(
    private val label: String,
    private val value: String,
    private val unit: String,
    private val color: Color,
    private val modifier: Modifier,
    private val highlighted: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        StackedValue(
            label = label,
            value = value,
            unit = unit,
            color = color,
            modifier = modifier,
            highlighted = highlighted,

        )
    }
}
