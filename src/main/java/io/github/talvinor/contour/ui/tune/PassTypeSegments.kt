/*
 * Draws the picker inside a BoxWithConstraints. First an indicator box one cell wide is placed at
 * animatedIndex times the cell width. Then a full-size row node follows, with one weighted,
 * clickable box per entry holding its label. Because the indicator is emitted first, the cells and
 * their labels draw over it. Each cell's click handler is remembered in that cell's position in
 * the loop and rebuilt when its selection, haptics, model or type changes. Every cell's
 * startReusableNode pairs with an endNode, the replace group wraps the loop, and the last endNode
 * closes the row.
 */
@file:OptIn(InternalComposeApi::class)

package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import io.github.talvinor.contour.compat.Updater
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.Lift
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.bridge.AbsoluteAlignment
import io.github.talvinor.contour.ui.bridge.BoxKt
import io.github.talvinor.contour.ui.bridge.DpKt
import io.github.talvinor.contour.ui.bridge.RowKt
import io.github.talvinor.contour.ui.bridge.TextKt
import io.github.talvinor.contour.ui.bridge.ThemeKt
import io.github.talvinor.contour.ui.kit.Haptics
import java.util.Locale

/** Segmented filter type picker: a raised indicator slides under the row of type cells. */
class PassTypeSegments(
    val entries: ArrayList<Pair<FilterType, Int>>,
    val cornerShape: RoundedCornerShape,
    val palette: Palette,
    val animatedIndex: State<Float>,
    val selected: FilterType,
    val enabled: Boolean,
    val haptics: Haptics,
    val model: AppModel,
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
    override fun invoke(
        scope: BoxWithConstraintsScope,
        rawComposer: Composer,
        changed: Int,
    ) {
        val composer = rawComposer as GapComposer
        var dirty = changed
        // If the caller gave no certainty about scope, it is compared with its slot and marked 0x4
        // when changed or 0x2 when the same.
        if (changed and 0x6 == 0) {
            dirty =
                dirty or
                if (composer.changed(scope)) {
                    0x4
                } else {
                    0x2
                }
        }
        // The body is skipped only when the masked flags equal 0x12, meaning the scope is
        // unchanged and the low bit is clear.
        if (composer.shouldExecute(dirty and 0x13 != 0x12, dirty and 0x1)) {
            val maxWidth: Float = scope.maxWidth.value
            // Splits the width evenly. For example, 300dp with 3 entries gives 100dp cells, and an
            // animatedIndex of 1.5 puts the indicator at 150dp, halfway between the second and
            // third cells.
            val cellWidth = maxWidth / entries.size
            val indicatorX = (animatedIndex.value as Number).toFloat() * cellWidth
            val indicatorModifier = Modifier.offset(x = Dp(indicatorX)).width(Dp(cellWidth)).fillMaxHeight(1.0f)
            val shape = cornerShape
            // The indicator is raised with the same corner shape that clips its accent background,
            // so the shadow and the fill line up.
            val lifted = ThemeKt.lift(indicatorModifier, shape, Lift.RAISED, composer, 0)
            BoxKt.Box(lifted.background(palette.accent, shape), composer, 0)
            val policy = RowKt.rowMeasurePolicy(Arrangement.Start, Alignment.Top, composer, 0)
            val hashCode = composer.compositeKeyHashCode.hashCode()
            val map = composer.currentCompositionLocalMap
            val rowModifier = AbsoluteAlignment.materializeModifier(composer, Modifier.fillMaxSize())
            composer.startReusableNode()
            // The same LayoutNode constructor is used for the row and for every cell box.
            val constructor = LayoutNode.Constructor
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
            Updater.set_impl(composer, policy, setMeasurePolicy)
            val setLocals = ComposeUiNode.SetResolvedCompositionLocals
            Updater.set_impl(composer, map, setLocals)
            val setKeyHash = ComposeUiNode.SetCompositeKeyHash
            Updater.set_impl(composer, hashCode, setKeyHash)
            Updater.reconcile_impl(composer)
            val setModifier = ComposeUiNode.SetModifier
            Updater.set_impl(composer, rowModifier, setModifier)
            // A replace group wraps the cell loop and is closed by endReplaceGroup after it; endNode
            // then closes the row node.
            composer.startReplaceGroup(1079401257)
            val size = entries.size
            var i = 0
            while (i < size) {
                val pair = entries[i]
                i++
                val type = pair.first
                val labelRes = pair.second
                val isSelected = type == selected
                // Weight 1 with fill on every cell splits the full-width row equally, which
                // matches the cellWidth the indicator uses.
                val cellModifier = LayoutWeightElement(1.0f, true).fillMaxHeight(1.0f).clip(shape)
                // Uses | instead of || so all four change checks run on every pass and each uses
                // its own slot within this cell's iteration.
                val invalid = composer.changed(isSelected) or
                    composer.changedInstance(haptics) or
                    composer.changedInstance(model) or
                    composer.changed(type.ordinal)
                var onSelect = composer.rememberedValue()
                if (invalid || onSelect === Composer.Empty) {
                    // The handler captures isSelected and type, so it is rebuilt whenever the
                    // selection or the cell's type changes.
                    onSelect = FilterTypeSelector(isSelected, haptics, model, type, 0.toByte())
                    composer.updateRememberedValue(onSelect)
                }
                val clickable = cellModifier.clickable(enabled = enabled, onClick = onSelect as () -> Unit)
                // Locale.ROOT keeps the test tag the same whatever locale the device uses.
                val tagName = type.name.lowercase(Locale.ROOT)
                val tagged = clickable.testTag("type_$tagName")
                val boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Center, false)
                val boxHashCode = composer.compositeKeyHashCode.hashCode()
                val boxMap = composer.currentCompositionLocalMap
                val boxModifier = AbsoluteAlignment.materializeModifier(composer, tagged)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, boxPolicy, setMeasurePolicy)
                Updater.set_impl(composer, boxMap, setLocals)
                Updater.set_impl(composer, boxHashCode, setKeyHash)
                Updater.reconcile_impl(composer)
                Updater.set_impl(composer, boxModifier, setModifier)
                // Text colour is onAccent only when the cell is selected and its type is in
                // model.protocol.caps.types. A selected type outside that set keeps the normal
                // text colour.
                val label = DpKt.stringResource(labelRes, composer)
                val segment = Type.segment
                TextKt.Text_Nvy7gAk(
                    label, null,
                    if (isSelected && model.protocol.caps.types.contains(type)) palette.onAccent else palette.text, 0L,
                    null, 0L, null, 0L, 0, false, 1, 0, segment, composer, 0, 24576, 114682,
                )
                // Closes this cell's box node before the next entry starts its own.
                composer.endNode()
            }
            // Ends the group around the cell loop, then endNode closes the row opened above it.
            composer.endReplaceGroup()
            composer.endNode()
        } else {
            // Skips the recorded group when nothing that the body reads is marked changed.
            composer.skipToGroupEnd()
        }
    }
}
