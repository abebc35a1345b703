/*
 * Lays out the band strip's control row inside a BoxWithConstraints. It first turns the measured
 * width into a plan that says whether the band cells scroll, how wide each cell is and how wide
 * the numbers area is. It then emits one row layout node that holds BandNumbers_Mz1LK_Y and the
 * add and remove chips. Click handlers live in composer slots and are rebuilt only when haptics or
 * model change. Group and node calls must stay balanced: startReusableNode pairs with the final
 * endNode, and the replace group closes before the remove chip is emitted.
 */
@file:OptIn(InternalComposeApi::class)

package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.unit.Dp
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.compat.Updater
import io.github.talvinor.contour.core.BandStripPlan
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.ui.bridge.AbsoluteAlignment
import io.github.talvinor.contour.ui.bridge.DensityKt
import io.github.talvinor.contour.ui.bridge.DpKt
import io.github.talvinor.contour.ui.bridge.MathKt
import io.github.talvinor.contour.ui.bridge.RowKt
import io.github.talvinor.contour.ui.bridge.ThemeKt
import io.github.talvinor.contour.ui.kit.Haptics
import kotlin.math.min

class BandStripRow(
    val profile: Profile,
    val canAddBand: Boolean,
    val cornerShape: RoundedCornerShape,
    val palette: Palette,
    val model: AppModel,
    val tuneActions: TuneActions,
    val enabled: Boolean,
    val haptics: Haptics,
    val canRemoveBand: Boolean,
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
    override fun invoke(
        scope: BoxWithConstraintsScope,
        rawComposer: Composer,
        changed: Int,
    ) {
        val composer = rawComposer as GapComposer
        var dirty = changed
        // If the caller gave no certainty about scope (bits 0x6 clear), the scope is compared with
        // its slot, marking 0x4 when it changed and 0x2 when it is the same.
        if (changed and 0x6 == 0) {
            dirty =
                dirty or
                if (composer.changed(scope)) {
                    0x4
                } else {
                    0x2
                }
        }
        // The first argument is false only when the masked flags are exactly 0x12. This means the
        // scope is marked unchanged and the low bit is clear. In that case the body can be skipped
        // through skipToGroupEnd.
        if (composer.shouldExecute(dirty and 0x13 != 0x12, dirty and 0x1)) {
            val wDp: Double = scope.maxWidth.value.toDouble()
            val fractions: Int = profile.bands.size
            // Reserves 44dp per chip: 88dp when the add chip is shown and 44dp when only the
            // remove chip is.
            val actionsWidth: Double =
                (44 * (if (!canAddBand) 0x1 else 0x2)).toDouble()
            // Subtracts 8dp and the chip width, clamped at zero. For example, 360dp with both
            // chips gives 264dp for the numbers area and 256dp for the cells.
            var numbersWidth = wDp - 8.0 - actionsWidth
            if (numbersWidth < 0.0) {
                numbersWidth = 0.0
            }
            val cellsWidth = numbersWidth - 8.0
            val available = if (!(cellsWidth < 0.0)) cellsWidth else 0.0
            // When not every band fits at 36dp the strip scrolls, with cells widened (up to 42dp)
            // so that the last visible one is cut in half.
            val stripPlan: BandStripPlan.Plan = if (!(fractions * 36.0 <= available)) {
                // Tries fewer visible cells until one plus a half-cell fits at 36dp or more. With
                // 256dp available and 8 bands, 8×36=288 is too wide. Seven cells give
                // 256/7.5≈34.1dp, which is too narrow. Six cells give 256/6.5≈39.4dp, which is
                // kept.
                var fitted: BandStripPlan.Plan? = null
                var visible = fractions - 1
                while (visible > 0) {
                    val cell = available / (visible + 0.5)
                    if (cell >= 36.0) {
                        fitted = BandStripPlan.Plan(true, min(cell, 42.0), numbersWidth)
                        break
                    }
                    visible--
                }
                // Reached when no count of one or more visible cells gives 36dp, for example when
                // less than 54dp is available or there is only one band. The strip then scrolls at
                // the minimum 36dp.
                fitted ?: BandStripPlan.Plan(true, 36.0, numbersWidth)
            } else {
                // Every band fits, so the strip does not scroll and cells stay at 36dp.
                BandStripPlan.Plan(false, 36.0, numbersWidth)
            }
            val numbersDp = stripPlan.numbersDp.toFloat()
            val rowShape = cornerShape
            val modifier = ThemeKt.sink(
                Modifier.fillMaxSize().clip(rowShape).background(palette.track, RectangleShape),
                rowShape,
                composer,
            )
            // The measure policy, key hash, composition locals and materialized modifier are
            // gathered before the node opens, because the Updater calls below write them into it.
            val policy = RowKt.rowMeasurePolicy(Arrangement.Start, Alignment.Top, composer, 0)
            val hashCode = composer.compositeKeyHashCode.hashCode()
            val map = composer.currentCompositionLocalMap
            val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
            // Opens the row node; its children are emitted up to the endNode at the bottom.
            composer.startReusableNode()
            // On first composition a new LayoutNode is created; otherwise the node already in the
            // slot table is reused.
            if (composer.inserting) {
                composer.createNode(LayoutNode.Constructor)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, policy, ComposeUiNode.SetMeasurePolicy)
            Updater.set_impl(composer, map, ComposeUiNode.SetResolvedCompositionLocals)
            Updater.set_impl(composer, hashCode, ComposeUiNode.SetCompositeKeyHash)
            Updater.reconcile_impl(composer)
            Updater.set_impl(composer, materialized, ComposeUiNode.SetModifier)
            val cellDp = stripPlan.cellDp.toFloat()
            // The numbers area gets numbersDp both as a parameter and as its fixed width. The cell
            // width and the scroll flag from the plan set how its cells are sized.
            BandNumbers_Mz1LK_Y(
                model,
                profile,
                tuneActions,
                enabled,
                cellDp,
                stripPlan.scroll,
                numbersDp,
                Modifier.width(Dp(numbersDp)),
                composer,
                8,
            )
            // Composer.Empty marks a slot that holds no remembered value yet.
            val empty = Composer.Empty
            if (canAddBand) {
                // Each branch opens a group with its own key, and endReplaceGroup below closes both.
                // Toggling canAddBand then swaps groups instead of shifting later slots.
                composer.startReplaceGroup(-1725701137)
                val add = MathKt.getAdd()
                val addLabel = DpKt.stringResource(R.string.tune_add_band, composer)
                // Uses | instead of || so both changedInstance calls always run and each reads its
                // own slot. Skipping one would misalign the slots that follow.
                val addInvalid = composer.changedInstance(haptics) or composer.changedInstance(model)
                var onAdd = composer.rememberedValue()
                if (addInvalid || onAdd === empty) {
                    // Tag byte 0 is used for the add chip and byte 1 for the remove chip.
                    onAdd = BandListAction(haptics, model, 0.toByte())
                    composer.updateRememberedValue(onAdd)
                }
                // The add chip follows the enabled flag, while the remove chip below is enabled by
                // canRemoveBand alone.
                PmCell(3072, composer, add, addLabel, "chip_add", onAdd as Function0<Unit>, enabled)
            } else {
                composer.startReplaceGroup(-1957011412)
            }
            composer.endReplaceGroup()
            // The remove icon is cached in DensityKt._remove. It is built on first use and reused
            // after that.
            var remove = DensityKt._remove
            if (remove == null) {
                val builder = ImageVector.Builder(
                    name = "Rounded.Remove",
                    defaultWidth = Dp(24.0f),
                    defaultHeight = Dp(24.0f),
                    viewportWidth = 24.0f,
                    viewportHeight = 24.0f,
                    autoMirror = false,
                )
                val color = SolidColor(Color.Black)
                // Traces a 14×2 bar with rounded ends, from x 5 to 19 and y 11 to 13, centred in
                // the 24-unit viewport.
                val pathNodes = ArrayList<PathNode>(32)
                pathNodes.add(PathNode.MoveTo(18.0f, 13.0f))
                pathNodes.add(PathNode.HorizontalTo(6.0f))
                pathNodes.add(PathNode.RelativeCurveTo(-0.55f, 0.0f, -1.0f, -0.45f, -1.0f, -1.0f))
                pathNodes.add(PathNode.RelativeReflectiveCurveTo(0.45f, -1.0f, 1.0f, -1.0f))
                pathNodes.add(PathNode.RelativeHorizontalTo(12.0f))
                pathNodes.add(PathNode.RelativeCurveTo(0.55f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f))
                pathNodes.add(PathNode.RelativeReflectiveCurveTo(-0.45f, 1.0f, -1.0f, 1.0f))
                pathNodes.add(PathNode.Close)
                builder.addPath(pathData = pathNodes, fill = color)
                remove = builder.build()
                DensityKt._remove = remove
            }
            val removeLabel = DpKt.stringResource(R.string.tune_delete_band, composer)
            val removeInvalid = composer.changedInstance(haptics) or composer.changedInstance(model)
            var onRemove = composer.rememberedValue()
            if (removeInvalid || onRemove === empty) {
                onRemove = BandListAction(haptics, model, 1.toByte())
                composer.updateRememberedValue(onRemove)
            }
            PmCell(3072, composer, remove, removeLabel, "chip_remove", onRemove as Function0<Unit>, canRemoveBand)
            // Closes the row node opened by startReusableNode, after both chips have been emitted
            // as its children.
            composer.endNode()
        } else {
            // Nothing changed, so the recorded group is kept as it is.
            composer.skipToGroupEnd()
        }
    }
}
