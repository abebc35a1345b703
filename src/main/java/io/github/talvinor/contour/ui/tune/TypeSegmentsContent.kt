/*
 * Draws a segmented type picker inside a constraints box. Each segment gets an animated weight,
 * and the selected one is wide enough to fit its icon and label. The cells are laid out in a Row
 * by those weights. An accent pill behind them is placed from the animated `position` using the
 * same weights and is blended between neighbouring cells. Clicking an enabled, unselected cell
 * plays a haptic swap and calls model.selectType, and the label fades in by alpha.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.times
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.Lift
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.lift
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.kit.Haptics

// Type selector: a segmented control whose selected segment expands to show its label.
@Composable
internal fun BoxWithConstraintsScope.TypeSegmentsContent(
    segments: List<Pair<FilterType, Int>>,
    selectedIndex: Int,
    density: Density,
    measurer: TextMeasurer,
    position: State<Float>,
    model: AppModel,
    type: FilterType,
    palette: Palette,
    shape: RoundedCornerShape,
    interactive: Boolean,
    haptics: Haptics,
) {
    val totalWidth = maxWidth
    // An out-of-range selectedIndex yields no resource, so the label falls back to an empty
    // string.
    val labelText = segments.getOrNull(selectedIndex)?.second?.let { stringResource(it) }
        .orEmpty()
    val labelSize = segments.size
    // Every other cell has weight 1, so the selected cell's width is W·e/(e+n−1). Setting that
    // equal to the needed width N gives e=(n−1)·N/(W−N). Example: W=200dp, N=110dp, n=4 gives
    // 3·110/90≈3.67. Flooring the remainder at 1dp avoids dividing by zero or a negative width,
    // and 2.3 is the minimum weight.
    val expandedWeight = remember(labelText, totalWidth, density, labelSize) {
        val labelWidth = with(density) { measurer.measure(labelText, Type.segment).size.width.toDp() }
        val expandedWidth = TYPE_ICON_W + TYPE_ICON_GAP + labelWidth
        (totalWidth - (TYPE_CELL_PAD * 2f + expandedWidth)).coerceAtLeast(1.dp).let { remaining ->
            maxOf(
                2.3f,
                (segments.size - 1) * (TYPE_CELL_PAD * 2f + expandedWidth).value / remaining.value,
            )
        }
    }
    // Each index holds its own animated state, keyed by call position, so the weights glide from
    // old to new when the selection changes.
    val weights = segments.mapIndexed { index, _ ->
        animateFloatAsState(
            if (index == selectedIndex) expandedWeight else 1f,
            label = "typeWeight$index",
        ).value
    }
    // This is the width in dp of one unit of weight, so the summed weights times the pitch span
    // the full width.
    val pitchDp = totalWidth / weights.sum()
    // Travelling pill: `position` is the animated index; lerp the pill's left edge and width across
    // the two straddling cells so it tracks fractional positions.
    val lo = position.value.toInt().coerceIn(0, segments.size - 1)
    // At the last index, hi equals lo, so the pill keeps that cell's width instead of reaching
    // past the end.
    val hi = (lo + 1).coerceAtMost(segments.size - 1)
    // Example: position 1.25 gives lo=1, hi=2, frac=0.25.
    val frac = (position.value - lo).coerceIn(0f, 1f)
    val allowed = model.protocol.caps.types.contains(type)
    // The pill is only drawn when the protocol supports the current type.
    if (allowed) {
        // The left edge runs from the start of cell lo toward the start of cell hi. With weights
        // [1,3,1] and pitch 50dp at frac 0.25, it sits at 50+(200−50)·0.25=87.5dp.
        val left = (weights.take(lo).sum() * pitchDp + (weights.take(hi).sum() * pitchDp - weights.take(lo).sum() * pitchDp) * frac)
        // The width is blended the same way. With the same example it is 1·50+(3−1)·50·0.25=75dp.
        val width = weights[lo] * pitchDp + ((weights[hi] - weights[lo]) * pitchDp) * frac
        Box(
            Modifier.offset(left)
                .width(width)
                .fillMaxHeight()
                .lift(shape, Lift.RAISED)
                .background(palette.accent, shape),
        )
    }
    Row(Modifier.fillMaxSize(), Arrangement.Start, Alignment.Top) {
        segments.forEachIndexed { index, (filterType, labelRes) ->
            val isSelected = filterType == type
            val textAlpha by animateFloatAsState(if (isSelected) 1f else 0f, label = "typeLabel$index")
            // onAccent is used only when the pill is drawn behind the cell, which matches the
            // check at the pill.
            val tint = if (isSelected && model.protocol.caps.types.contains(filterType)) palette.onAccent else palette.text
            // This keeps the weight positive, because Modifier.weight rejects zero and negative
            // values.
            val cellWeight = weights[index].coerceAtLeast(0.01f)
            val cellEnabled = interactive && model.protocol.caps.types.contains(filterType)
            // The remember is keyed on isSelected so the lambda sees the current state, and
            // clicking the already selected cell does nothing.
            val handleTypeClick = remember(filterType, model, haptics, isSelected) {
                { if (!isSelected) { haptics.swap(); model.selectType(filterType) } }
            }
            Box(
                Modifier.weight(cellWeight).fillMaxHeight()
                    .clip(shape)
                    .clickable(enabled = cellEnabled, onClick = handleTypeClick)
                    // Stable handle so each segment can be found by its tag.
                    .testTag("type_" + filterType.name.lowercase()),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    modifier = Modifier.wrapContentWidth(Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    FilterIcon(filterType, stringResource(labelRes), tint)
                    // The spacer and label are composed only while visible, so unselected cells
                    // hold just the icon and add no width.
                    if (textAlpha > 0f) {
                        Spacer(Modifier.width(TYPE_ICON_GAP))
                        Text(
                            stringResource(labelRes),
                            Modifier.alpha(textAlpha),
                            tint,
                            softWrap = false,
                            maxLines = 1,
                            style = Type.segment,
                        )
                    }
                }
            }
        }
    }
}
