/*
 * Draws one library row as a lazy-list item. It reads the profile at the given index and works out
 * its display state from model, onDac and the shared open-row state, then hands SwipeRow the row
 * actions and callbacks. Each callback is stored in the composer's remembered slots and is rebuilt
 * only when an instance it captures changes, so the remember steps must keep their order. Rows
 * share the open-row state, so only the row whose id matches is shown opened.
 */
@file:OptIn(InternalComposeApi::class)

package io.github.talvinor.contour.ui.library

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.Composer.Companion.Empty
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.LibraryActions
import java.util.HashMap

// "Outlined.Unarchive" icon, built on first use and shared by all rows.
private var cachedUnarchiveIcon: ImageVector? = null

/**
 * The lazy list invokes this for each item with the item scope, the index, the composer and the
 * caller's change bits. The composer must be non-null or the !! calls throw.
 */
internal class LibraryScreenItemContent(private val items: List<Profile>, private val model: AppModel, private val onDac: Set<String>, private val actions: LibraryActions, private val sender: Sender, private val rowCoords: HashMap<String, Rect>, private val prefs: SharedPreferences, private val openIdDelegate: MutableState<String?>, private val openSideDelegate: MutableState<Side>, private val swipedDelegate: MutableState<Boolean>) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {
	override fun invoke(scope: LazyItemScope, index: Int, composer: Composer?, changed: Int) {
		var dirty = changed
		// When the caller left the two scope bits unset, the composer is asked: 4 marks the scope
		// as changed and 2 as unchanged. For example, with changed 0, a changed scope and the same
		// index, dirty becomes 4 or 16 = 20.
		if ((changed and 0x6) == 0) {
			val scopeDirty: Int = if (composer!!.changed(scope)) 4 else 2
			dirty = dirty or scopeDirty
		}
		if ((changed and 0x30) == 0) {
			val indexDirty: Int = if (composer!!.changed(index)) 32 else 16
			dirty = dirty or indexDirty
		}
		// The composer decides from the dirty bits whether the row can be skipped. Skipping reuses
		// the previously emitted row without reading the profile.
		if (!composer!!.shouldExecute((dirty and 147) != 146, dirty and 1)) {
			composer.skipToGroupEnd()
		} else {
			val profile = items[index]

            // This must be matched by the endReplaceGroup call at the end of this branch. The skip
            // branch opens no group.
            composer.startReplaceGroup(1905105422)
            val isCurrent = profile.id == model.currentId
            val isOnDac = profile.id in onDac
            val history = model.history[profile.id]
            // Bands come from the last sent history entry when one exists, and from the profile
            // otherwise.
            val bandsSource = history?.sent?.bands ?: profile.bands
            val canRevert = model.canRevertToSent(profile)
            val isOpen = openIdDelegate.value == profile.id
            // Rows other than the open one get Side.NONE, so at most one row shows a side open.
            val openSide = if (isOpen) openSideDelegate.value else Side.NONE
            // The icon is built at most once while the shared cache stays set, and every row then
            // reuses it. The path draws four closed shapes in a 24 by 24 viewport.
            val unarchiveIcon: ImageVector = cachedUnarchiveIcon
                ?: ImageVector.Builder(
                    name = "Outlined.Unarchive",
                    defaultWidth = 24f.dp,
                    defaultHeight = 24f.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                    ).apply {
                    path(
                        fill = SolidColor(Color.Black),
                        fillAlpha = 1f,
                        stroke = null,
                        strokeAlpha = 1f,
                        strokeLineCap = StrokeCap.Butt,
                        strokeLineJoin = StrokeJoin.Miter,
                        pathFillType = PathFillType.NonZero,
                        ) {
                        moveTo(20.54f, 5.23f)
                        lineToRelative(-1.39f, -1.68f)
                        curveTo(18.88f, 3.21f, 18.47f, 3f, 18f, 3f)
                        lineTo(6f, 3f)
                        curveToRelative(-0.47f, 0f, -0.88f, 0.21f, -1.16f, 0.55f)
                        lineTo(3.46f, 5.23f)
                        curveTo(3.17f, 5.57f, 3f, 6.02f, 3f, 6.5f)
                        lineTo(3f, 19f)
                        curveToRelative(0f, 1.1f, 0.9f, 2f, 2f, 2f)
                        horizontalLineToRelative(14f)
                        curveToRelative(1.1f, 0f, 2f, -0.9f, 2f, -2f)
                        lineTo(21f, 6.5f)
                        curveToRelative(0f, -0.48f, -0.17f, -0.93f, -0.46f, -1.27f)
                        close()
                        moveTo(6.24f, 5f)
                        horizontalLineToRelative(11.52f)
                        lineToRelative(0.83f, 1f)
                        lineTo(5.42f, 6f)
                        lineToRelative(0.82f, -1f)
                        close()
                        moveTo(5f, 19f)
                        lineTo(5f, 8f)
                        horizontalLineToRelative(14f)
                        verticalLineToRelative(11f)
                        lineTo(5f, 19f)
                        close()
                        moveTo(8f, 14f)
                        horizontalLineToRelative(2.55f)
                        verticalLineToRelative(3f)
                        horizontalLineToRelative(2.9f)
                        verticalLineToRelative(-3f)
                        lineTo(16f, 14f)
                        lineToRelative(-4f, -4f)
                        close()
                    }
                }.build().also {
                    cachedUnarchiveIcon = it
                }
			// Using or rather than || makes both changedInstance calls run, because each call
			// reads and records its own slot. Short-circuiting would shift every later slot.
			val unarchiveChanged: Boolean = composer.changedInstance(actions) or composer.changedInstance(profile)
			// rememberedValue reads the next slot in call order, so every remember step below
			// depends on the steps before it staying in place.
			var unarchiveClick: Any? = composer.rememberedValue()
			if (unarchiveChanged || unarchiveClick === Empty) {
				unarchiveClick = LibraryScreenAction(actions, profile, 7)
				composer.updateRememberedValue(unarchiveClick)
			}
			val deleteChanged: Boolean = composer.changedInstance(actions) or composer.changedInstance(profile)
			var deleteClick: Any? = composer.rememberedValue()
			if (deleteChanged || deleteClick === Empty) {
				// This callback has the same captures as the unarchive callback and differs only
				// in the trailing argument.
				deleteClick = LibraryScreenAction(actions, profile, 8)
				composer.updateRememberedValue(deleteClick)
			}
			// Unarchive is listed first, then delete. Each entry pairs a label, a key, an icon, a
			// description and its remembered click.
			val rowActions: Array<RowAction> = arrayOf(RowAction(R.string.library_action_unarchive, "restore",
				unarchiveIcon,
				R.string.library_action_unarchive_description,
				unarchiveClick as Function0<Unit>),
				RowAction(R.string.library_action_delete, "delete",
					Icons.Outlined.Delete,
					R.string.library_action_delete_description,
					deleteClick as Function0<Unit>))
			val rowActionList: List<RowAction> = listOf(*rowActions)

            val swipeChanged: Boolean = composer.changedInstance(profile)
            var swipeValue: Any? = composer.rememberedValue()
            if (swipeChanged || swipeValue === Empty) {
                // This is keyed on the profile alone. The open-id and open-side states it writes
                // are captured but not checked for change.
                swipeValue = LibrarySideChange(profile, openIdDelegate, openSideDelegate, 1)
                composer.updateRememberedValue(swipeValue)
            }
            val onSwipe: Function1<Side, Unit> = swipeValue as Function1<Side, Unit>

            // The send callback captures sender, model and profile, so a change to any of the
            // three rebuilds it.
            val sendChanged: Boolean = composer.changedInstance(sender) or composer.changedInstance(model) or composer.changedInstance(profile)
            var sendValue: Any? = composer.rememberedValue()
            if (sendChanged || sendValue === Empty) {
                sendValue = LibraryLeaveAction(sender, model, profile, 1)
                composer.updateRememberedValue(sendValue)
            }
            val onSend: Function0<Unit> = sendValue as Function0<Unit>

            val firstExtraChanged: Boolean = composer.changedInstance(actions) or composer.changedInstance(profile)
            var firstExtraValue: Any? = composer.rememberedValue()
            if (firstExtraChanged || firstExtraValue === Empty) {
                firstExtraValue = LibraryScreenAction(actions, profile, 9)
                composer.updateRememberedValue(firstExtraValue)
            }
            val firstExtraAction: Function0<Unit> = firstExtraValue as Function0<Unit>

            val secondExtraChanged: Boolean = composer.changedInstance(actions) or composer.changedInstance(profile)
            var secondExtraValue: Any? = composer.rememberedValue()
            if (secondExtraChanged || secondExtraValue === Empty) {
                secondExtraValue = LibraryScreenAction(actions, profile, 10)
                composer.updateRememberedValue(secondExtraValue)
            }
            val secondExtraAction: Function0<Unit> = secondExtraValue as Function0<Unit>

            val prefsChanged: Boolean = composer.changedInstance(prefs)
            var swipedValue: Any? = composer.rememberedValue()
            // This is keyed only on prefs, and swipedDelegate is captured without a change check.
            if (prefsChanged || swipedValue === Empty) {
                swipedValue = LibrarySwipeHintDone(prefs, swipedDelegate, 0)
                composer.updateRememberedValue(swipedValue)
            }

            // SwipeRow receives the remembered callbacks rather than freshly built ones, so it
            // sees stable instances between recompositions unless a capture changed.
            SwipeRow(
				profile, isCurrent, isOnDac, openSide,
                onSwipe, onSend, firstExtraAction, secondExtraAction, rowActionList,
				rowCoords, null, null, true, 0,
                swipedValue as Function0<Unit>, bandsSource, canRevert, composer, 0, 384, 11264)
            composer.endReplaceGroup()
		}
	}
}
