/*
 * Draws a segmented picker for a DAC setting's options inside a BoxWithConstraints. Each option
 * gets an equal share of the width. When an option is selected, a raised accent box slides behind
 * the cells, positioned by the fraction state. Each cell is clickable through a remembered
 * DacSliderStepHandler, carries a test tag built from the setting id and index, and shows its
 * translated label, recoloured when it is the selected one.
 */
package io.github.talvinor.contour.ui.dac

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag

import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.ui.CoreText
import io.github.talvinor.contour.ui.Lift
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.lift

internal class OptionListContent(
    private val setting: DacSetting,
    private val selected: Int?,
    private val shape: RoundedCornerShape,
    private val palette: Palette,
    private val fraction: State<Float>,
    private val canSelect: Boolean,
    private val haptics: Haptics,
    private val onSelect: (Int) -> Unit,
    private val onTap: () -> Unit,
    private val context: Context,
) {
    @Composable
    @Suppress("UNUSED_VALUE")
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val options = setting.options
        // Every cell has the same width: a maxWidth of 300dp with 3 options gives 100dp cells.
        val cellW = scope.maxWidth / options.size
        // Fraction is measured in cells: 0 puts the highlight over the first option, 2 over the
        // third, and 1.5 halfway between the second and third (150dp in the example above).
        if (selected != null) {
            // Sliding highlight behind the selected option
            val indicatorMod = Modifier
                .offset(x = cellW * fraction.value)
                .width(cellW)
                .fillMaxHeight()
                .lift(shape, Lift.RAISED)
                .background(palette.accent, shape)
            // Emitted before the Row so it is drawn underneath the option cells.
            Box(modifier = indicatorMod)
        }
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            val iterator = options.iterator()
            // Counts the option's position, which is compared with selected and used in the
            // handler and test tag.
            var index = 0
            while (iterator.hasNext()) {
                val label = iterator.next()
                Box(
                    modifier = Modifier.weight(1.0f, true).fillMaxHeight().clip(shape).clickable(
                        onClick = remember(
                            canSelect,
                            index,
                            selected,
                            haptics,
                            onSelect,
                            onTap
                        ) {
                            // The remember keys include index and selected, so each cell keeps its
                            // own handler, and a new one is built only when one of these inputs
                            // changes.
                            DacSliderStepHandler(canSelect, index, selected, haptics, onSelect, onTap)
                        }).testTag("dac_option_" + setting.id + "_" + index),
                    contentAlignment = Alignment.Center,
                ) {
                    // Option labels are translation keys resolved through the context on every
                    // recomposition.
                    val translated = CoreText.translate(context, label)
                    // The selected cell uses onAccent text to stand out against the accent
                    // highlight behind it, and every other cell uses the normal text colour.
                    Text(
                        text = translated,
                        color = if (selected == null || index != selected) palette.text else palette.onAccent,
                        maxLines = 1,
                        style = Type.segment,
                    )
                }
                // Incremented after the cell is built so that indices start at 0 and match the
                // positions in setting.options.
                index++
            }
        }
    }
}
