/*
 * Each item is a three-argument function used as lazy-list item content, where the second argument
 * is the composer and the third the changed flags. Both subclasses follow one pattern: decide
 * whether the group may be skipped, emit a single layout node by hand through the composer, fill
 * it with text and children, then close it. Each caches its click handler in the composer's
 * remembered slot and rebuilds it only when the actions instance changes or the slot is still
 * empty.
 */
@file:OptIn(InternalComposeApi::class)

package io.github.talvinor.contour.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.compat.Updater
import io.github.talvinor.contour.ui.CommonKt
import io.github.talvinor.contour.ui.LibraryActions
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.bridge.AbsoluteAlignment
import io.github.talvinor.contour.ui.bridge.BoxKt
import io.github.talvinor.contour.ui.bridge.DpKt
import io.github.talvinor.contour.ui.bridge.OffsetKt
import io.github.talvinor.contour.ui.bridge.RowKt
import io.github.talvinor.contour.ui.bridge.TextKt
import io.github.talvinor.contour.usb.DeviceController

/**
 * Lazy list items of the library screen: the header row and the licences link.
 */
internal sealed class LibraryScreenItem: (Any?, Any?, Any?) -> Any? {
    protected abstract val actions: LibraryActions
    protected abstract val palette: Palette

    /**
     * Emits a full-width row holding the page title, a weighted spacer and the device status, then
     * a 4dp spacer after the row.
     */
    class HeaderBar(
        override val palette: Palette,
        private val controller: DeviceController,
        override val actions: LibraryActions,
    ) : LibraryScreenItem() {
        override fun invoke(
            mc: Any?,
            cp: Any?,
            i: Any?,
        ): Any? {
            val i = (i as Int)
            val composer = cp as GapComposer
            // Composer.Empty marks a remembered slot that has never been written, as on first
            // composition.
            val moduleSkip = Composer.Empty
            // The first argument is false only when the 0x11 bits of the flags are exactly 16
            // (e.g. 16, but not 0 or 17), and only then may shouldExecute let the composer skip
            // the group.
            if (composer.shouldExecute(i and 0x11 != 16, i and 1)) {
                // The row is 56dp tall with 22dp start and 38dp end padding, so the status sits
                // further from its edge than the title does.
                val modifier1 = Modifier.fillMaxWidth(1.0f).height(56.0f.dp).padding(start = 22.0f.dp, end = 38.0f.dp)
                val arrangementA = Arrangement.Start
                val alignmentA = Alignment.CenterVertically
                val rowPolicy = RowKt.rowMeasurePolicy(arrangementA, alignmentA, composer, 48)
                val keyHash = composer.compositeKeyHashCode.hashCode()
                val locals = composer.currentCompositionLocalMap
                val materialized = AbsoluteAlignment.materializeModifier(composer, modifier1)

                // Row layout node holding the title, a flexible gap and the device status
                composer.startReusableNode()
                // A new layout node is created only while inserting, as on first composition;
                // otherwise the existing node at this position is reused.
                if (composer.inserting) {
                    composer.createNode(LayoutNode.Constructor)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, rowPolicy, ComposeUiNode.SetMeasurePolicy)
                Updater.set_impl(composer, locals, ComposeUiNode.SetResolvedCompositionLocals)
                Updater.set_impl(composer, keyHash, ComposeUiNode.SetCompositeKeyHash)
                Updater.reconcile_impl(composer)
                Updater.set_impl(composer, materialized, ComposeUiNode.SetModifier)

                TextKt.Text_Nvy7gAk(
                    DpKt.stringResource(R.string.page_library, composer), null, palette.text, 0L, null, 0L, null,
                    0L, 0, false, 0, 0, Type.screenTitle, composer, 0, 0, 131066,
                )
                // Weight 1 with fill takes all leftover width, pushing the device status to the
                // row's end.
                OffsetKt.Spacer(composer, LayoutWeightElement(1.0f, true))

                // The openDebug reference is remembered and rebuilt only when actions is a
                // different instance or the slot is still empty, so otherwise DeviceStatus keeps
                // receiving the same function object.
                val keystoreGetResult = composer.changedInstance(actions)
                var actionsLoc: Any? = composer.rememberedValue()
                if (keystoreGetResult || actionsLoc === moduleSkip) {
                    val functionActionsservice = actions::openDebug
                    composer.updateRememberedValue(functionActionsservice)

                    actionsLoc = functionActionsservice
                }

                @Suppress("UNCHECKED_CAST")
                val functionActions = actionsLoc as Function0<Unit>
                CommonKt.DeviceStatus(controller, functionActions, null, composer, 8)
                // Closes the row node, so the following spacer is emitted after the row, not
                // inside it.
                composer.endNode()

                OffsetKt.Spacer(composer, Modifier.height(4.0f.dp))
            } else composer.skipToGroupEnd()
            return Unit
        }
    }

    /**
     * Emits a clickable full-width box with the muted about text centred in it, tagged "licences"
     * for lookup in tests.
     */
    class LicensesButton(
        override val actions: LibraryActions,
        private val state: MutableState<*>,
        override val palette: Palette,
    ) : LibraryScreenItem() {
        override fun invoke(
            mc: Any?,
            cp: Any?,
            i: Any?,
        ): Any? {
            val i = (i as Int)
            val composer = cp as GapComposer
            val moduleSkip = Composer.Empty
            if (composer.shouldExecute(i and 0x11 != 16, i and 1)) {
                // Padding comes before height and clickable after it, so the box is 48dp tall
                // below a 20dp gap and the gap does not respond to taps.
                val modifier1 = Modifier.fillMaxWidth(1.0f).padding(top = 20.0f.dp).height(48.0f.dp)
                val actionsKeystoreGetResult = composer.changedInstance(actions)
                var actionsLoc: Any? = composer.rememberedValue()
                // Same caching as in HeaderBar: the handler built from actions, the shared state
                // and 1 is recreated only when actions changes or the slot is empty.
                if (actionsKeystoreGetResult || actionsLoc === moduleSkip) {
                    val functionActionsVal = LibraryLeaveAbLambda(actions, state as MutableState<Any?>, 1)
                    composer.updateRememberedValue(functionActionsVal)

                    actionsLoc = functionActionsVal
                }

                @Suppress("UNCHECKED_CAST")
                val functionActions = actionsLoc as Function0<Unit>
                val modifier2 = modifier1.clickable(onClick = functionActions).testTag("licences")
                val center = Alignment.Center
                // Centre alignment places the text in the middle of the 48dp box.
                val boxKt = BoxKt.maybeCachedBoxMeasurePolicy(center, false)
                val keyHash = composer.compositeKeyHashCode.hashCode()
                val locals = composer.currentCompositionLocalMap
                val materialized = AbsoluteAlignment.materializeModifier(composer, modifier2)

                // Box layout node centring the about link
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(LayoutNode.Constructor)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, boxKt, ComposeUiNode.SetMeasurePolicy)
                Updater.set_impl(composer, locals, ComposeUiNode.SetResolvedCompositionLocals)
                Updater.set_impl(composer, keyHash, ComposeUiNode.SetCompositeKeyHash)
                Updater.reconcile_impl(composer)
                Updater.set_impl(composer, materialized, ComposeUiNode.SetModifier)

                TextKt.Text_Nvy7gAk(
                    DpKt.stringResource(R.string.library_about_link, arrayOf<Any>("1.6.4-cn.1"), composer), null,
                    palette.textMute, 0L, null, 0L, null, 0L, 0, false, 0, 0, Type.small, composer, 0, 0, 131066,
                )
                composer.endNode()
            } else composer.skipToGroupEnd()
            return Unit
        }
    }

}
