package io.github.talvinor.contour.ui.library

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.LibraryActions
import io.github.talvinor.contour.ui.MarkAllSentTask
import io.github.talvinor.contour.ui.Palette
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.kit.HapticsKt.LocalHaptics
import io.github.talvinor.contour.ui.pal
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link

/** A row of the library list is one profile. */
typealias SenderInfo = Profile

/** The shape of a library card, and the size in dp of the icons of its action tray. */
@JvmField
val CARD = RoundedCornerShape(20.dp)
const val ICON = 22f

/**
 * The Library page: the header, the active profiles as swipeable rows, the "new" slot, the archive
 * section and the licences link, over [statusTop] and above [fabSpace].
 */
@Composable
internal fun LibraryScreen(
    model: AppModel,
    controller: DeviceController,
    sender: Sender,
    actions: LibraryActions,
    archiveOpen: Boolean,
    archiveOpenChange: (Boolean) -> Unit,
    statusTop: Dp,
    fabSpace: Dp,
    active: Boolean,
) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("ui", Context.MODE_PRIVATE) }
    val bounds = remember { HashMap<String, Rect>() }
    val openKey = remember { mutableStateOf<String?>(null) }
    val openSide = remember { mutableStateOf(Side.NONE) }
    val nudge = remember { mutableIntStateOf(0) }
    val swiped = remember { mutableStateOf(prefs.getBoolean("swipeHintDone", false)) }
    // Leaving the page closes an open row.
    LaunchedEffect(active) { if (!active) openKey.value = null }
    val listState = rememberLazyListState()
    LaunchedEffect(active, swiped.value) { hintNudge(active && !swiped.value, model.currentId, listState, openKey, nudge) }
    val profiles = model.profiles
    val onDac = setOfNotNull(sender.sendingId)
    LazyColumn(
        Modifier.fillMaxSize().testTag("library_list"),
        listState,
        contentPadding = PaddingValues(top = statusTop, bottom = fabSpace),
        content = LibraryContentBuilder(
            profiles.filter { !it.archived }, profiles.filter { it.archived }, archiveOpen, pal, controller, actions,
            model, onDac, model.currentId, sender, bounds, prefs, openKey, openSide, nudge, swiped, archiveOpenChange,
        ),
    )
}

/** [LibraryScreen] called in its compiled form, as its restart lambda [LibraryScreenComposable] does. */
@Suppress("UNCHECKED_CAST")
@JvmName("libraryScreenLowered")
internal fun LibraryScreen(
    model: AppModel, controller: DeviceController, sender: Sender, actions: LibraryActions, archiveOpen: Boolean,
    archiveOpenChange: (Boolean) -> Unit, statusTop: Dp, fabSpace: Dp, active: Boolean, composer: Composer?, changed: Int,
) {
    val content: @Composable () -> Unit = { LibraryScreen(model, controller, sender, actions, archiveOpen, archiveOpenChange, statusTop, fabSpace, active) }
    (content as (Composer?, Int) -> Unit)(composer, changed)
}

/**
 * The library's header bar ([LibraryScreenItem.HeaderBar]: the title and the DAC's status, whose tap
 * opens the service screen), with the library's menu at its end.
 */
@Composable
internal fun LazyItemScope.LibraryHeader(palette: Palette, controller: DeviceController, actions: LibraryActions) {
    Box {
        Column { LibraryScreenItem.HeaderBar(palette, controller, actions)(this@LibraryHeader, currentComposer, 0) }
        val menuOpen = remember { mutableStateOf(false) }
        // The menu takes the bar's end padding, beside the status.
        Box(Modifier.align(Alignment.TopEnd).size(38.dp, 56.dp).clickable { menuOpen.value = true }.testTag("library_menu"), Alignment.Center) {
            Icon(Icons.Rounded.MoreVert, null, tint = palette.text)
            DropdownMenu(menuOpen.value, { menuOpen.value = false }) {
                DropdownMenuItem({ Text(stringResource(R.string.app_sync_all)) }, { menuOpen.value = false; actions.syncAll() }, Modifier.testTag("menu_sync_all"))
                DropdownMenuItem(
                    { Text(stringResource(R.string.library_mark_all_sent)) },
                    MarkAllSentTask(actions.model, actions.snackbar, actions.scope, menuOpen, actions.context),
                    Modifier.testTag("menu_mark_sent"),
                )
            }
        }
    }
}

/** The licences link with the app's version, closing the list ([LibraryScreenItem.LicensesButton]). */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun LazyItemScope.LibraryHeader(actions: LibraryActions, openKey: MutableState<String?>, palette: Palette, licences: Boolean) {
    LibraryScreenItem.LicensesButton(actions, openKey, palette)(this, currentComposer, 0)
}

/** The "new" row: a tap opens the new-profile sheet. */
@Composable
internal fun LazyItemScope.LibraryEmptySlot(
    actions: LibraryActions,
    bounds: HashMap<String, Rect>,
    openKey: MutableState<String?>,
    side: MutableState<Side>,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).height(64.dp)
            .background(pal.surface2, CARD)
            .clickable {
                LibrarySideOrOffsetLambda(openKey as MutableState<Any?>, side as MutableState<Any?>, 0)(Side.NONE)
                actions.create()
            }
            .padding(horizontal = 20.dp)
            .testTag("library-new-slot"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Add, contentDescription = null, tint = pal.textDim)
        Spacer(Modifier.width(12.dp))
        Text(stringResource(R.string.new_title), color = pal.textDim, style = Type.rowName)
    }
}

/**
 * One profile card that swipes: to the left it shows [rowActions] (a full swipe runs the first),
 * to the right [leftActions] (a full swipe runs the first). A tap runs [onCarousel], a long press
 * [onRename]; the card's buttons edit it and send it. An [archived] card writes its name dimmed.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun SwipeRow(
    profile: Profile,
    isCurrent: Boolean,
    sending: Boolean,
    side: Side,
    onSetSide: (Side) -> Unit,
    onCarousel: () -> Unit,
    onEdit: () -> Unit,
    onSend: () -> Unit,
    rowActions: List<RowAction>,
    coords: HashMap<String, Rect>,
    leftActions: List<RowAction> = emptyList(),
    onRename: () -> Unit = {},
    archived: Boolean = false,
    hintNudge: Int = 0,
    onResetSurface: () -> Unit,
    heroBands: List<Band>,
    canRevertToSent: Boolean,
) {
    val haptics = LocalHaptics.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val lefts = if (canRevertToSent) leftActions else emptyList()
    val offset = remember { mutableFloatStateOf(0f) }
    val width = remember { mutableIntStateOf(0) }
    val anim = remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }
    val fullSwipeStart = remember { mutableStateOf<Float?>(null) }
    val nudging = remember { mutableStateOf(false) }
    val arm = remember { Animatable(0f) }
    val armLeft = remember { Animatable(0f) }
    // How far past its tray a row must travel before a full swipe arms.
    val fullMargin = with(density) { 48.dp.toPx() }
    // The pointer handler reads these as they stand at each gesture.
    val openNow = updated(side)
    val hasLeft = updated(lefts.isNotEmpty())
    val revealNow = updated(Geo(density, rowActions.size).open)
    val revealLeftNow = updated(Geo(density, lefts.size.coerceAtLeast(1)).open)
    val longPress = updated(onRename)
    val tap = updated(onCarousel)
    val swipe = updated(onResetSurface)
    val full = updated { rowActions.firstOrNull()?.run?.invoke(); Unit }
    val fullLeft = updated { lefts.firstOrNull()?.run?.invoke() != null }
    val setOpen = updated(onSetSide)
    // A row closed from outside (another row opened, or a tap on the open one) springs back.
    LaunchedEffect(side) {
        if (side == Side.NONE && offset.floatValue != 0f && fullSwipeStart.value == null && anim.value?.isActive != true) {
            swipeRowAnimateTo(scope, anim, offset, 0f)
        }
    }
    // The full-swipe arm follows a drag past its threshold, each way.
    LaunchedEffect(Unit) {
        launch { swipeRowFullSwipeWatch(revealNow, offset, fullMargin, width, fullSwipeStart, haptics, arm) }
        swipeRowFullSwipeWatchNegated(revealLeftNow, offset, fullMargin, width, fullSwipeStart, haptics, armLeft)
    }
    // Each bump of the hint wiggles the hinted row.
    LaunchedEffect(hintNudge) { swipeRowNudge(hintNudge, side, offset, anim, with(density) { 24.dp.toPx() }, nudging) }
    val tag = "row_" + profile.id
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).height(72.dp)
            .onSizeChanged { width.intValue = it.width }
            .onGloballyPositioned { LibraryBoundsLambda(coords, profile.id, 1)(it) },
    ) {
        // The trays under the card: the left actions at the start, the row actions at the end.
        Box(Modifier.fillMaxSize().background(pal.surface2, CARD)) {
            if (lefts.isNotEmpty()) {
                ActionsLayerLambda(lefts, LibraryNegateFloatLambda(offset, 0), LibraryFloatLambda(armLeft, 0), true, tag + "_left", onSetSide, Modifier, side == Side.LEFT, null, 0, 0)(currentComposer, 0)
            }
            ActionsLayerLambda(rowActions, LibraryNegateFloatLambda(offset, 1), LibraryFloatLambda(arm, 0), false, tag + "_right", onSetSide, Modifier, side == Side.RIGHT, null, 0, 0)(currentComposer, 0)
        }
        Row(
            Modifier.fillMaxSize()
                .offset { IntOffset(offset.floatValue.roundToInt(), 0) }
                .background(if (isCurrent) pal.accent else pal.surface, CARD)
                .pointerInput(
                    profile.id,
                    swipeRowPointerHandler(
                        hasLeft, openNow, longPress, tap, swipe, offset, scope, width, revealNow, revealLeftNow, nudging,
                        anim, full, fullLeft, fullSwipeStart, fullMargin, setOpen, haptics, arm, armLeft,
                    ),
                )
                .padding(start = 20.dp, end = 8.dp)
                .testTag(tag),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val ink = if (isCurrent) pal.onAccent else if (archived) pal.textDim else pal.text
            Text(profile.name, Modifier.weight(1f), color = ink, style = Type.rowName, maxLines = 1)
            IconButton(onEdit, Modifier.testTag(tag + "_edit")) { Icon(Icons.Rounded.Edit, null, tint = ink) }
            IconButton(onSend, Modifier.testTag(tag + "_send"), enabled = !sending) {
                Icon(Icons.Rounded.PlayArrow, null, tint = ink)
            }
        }
    }
}

/** An active profile's row. */
@Composable
internal fun LazyItemScope.LibraryItems(
    profile: SenderInfo, model: AppModel, onDac: Set<String>, actions: LibraryActions, hintId: String?, sender: Sender,
    bounds: HashMap<String, Rect>, prefs: SharedPreferences, openId: MutableState<String?>, openSide: MutableState<Side>,
    nudge: MutableIntState, swiped: MutableState<Boolean>,
) = LibraryItemContent(listOf(profile), model, onDac, actions, hintId, sender, bounds, prefs, openId, openSide, nudge, swiped)(this, 0)

/** An archived profile's row, as [LibraryScreenItemContent] lays it out. */
@Composable
internal fun LazyItemScope.LibraryItems(
    profile: SenderInfo, model: AppModel, onDac: Set<String>, actions: LibraryActions, sender: Sender,
    bounds: HashMap<String, Rect>, prefs: SharedPreferences, openId: MutableState<String?>, openSide: MutableState<Side>,
    swiped: MutableState<Boolean>,
) = LibraryScreenItemContent(listOf(profile), model, onDac, actions, sender, bounds, prefs, openId, openSide, swiped)(this, 0, currentComposer, 0)

/**
 * [SwipeRow] called in its compiled form, as [LibraryScreenItemContent] and its restart lambda
 * [SwipeRowComposable] do; a null stands for a parameter left at its default.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
@JvmName("swipeRowLowered")
internal fun SwipeRow(
    profile: Profile, isCurrent: Boolean, sending: Boolean, side: Side, onSetSide: (Side) -> Unit, onCarousel: () -> Unit,
    onEdit: () -> Unit, onSend: () -> Unit, rowActions: List<RowAction>, coords: HashMap<String, Rect>, leftActions: List<RowAction>?,
    onRename: (() -> Unit)?, archived: Boolean, hintNudge: Int, onResetSurface: (() -> Unit)?, heroBands: List<Band>,
    canRevertToSent: Boolean, composer: Composer?, changed: Int, changed1: Int, defaults: Int,
) {
    val content: @Composable () -> Unit = {
        SwipeRow(
            profile, isCurrent, sending, side, onSetSide, onCarousel, onEdit, onSend, rowActions, coords, leftActions ?: emptyList(),
            onRename ?: {}, archived, hintNudge, onResetSurface ?: {}, heroBands, canRevertToSent,
        )
    }
    (content as (Composer?, Int) -> Unit)(composer, changed)
}

/** Hints shown once; a re-armed one shows again. */
enum class RowId { REVERT_HINT }

object Dismissals {
    fun rearm(prefs: SharedPreferences, id: RowId) = prefs.edit().remove("dismissed_" + id.name).apply()
}

/** A state that holds [value] as of the last composition. */
@Composable
private fun <T> updated(value: T): MutableState<T> = remember { mutableStateOf(value) }.apply { this.value = value }

/**
 * A row's tray of [actions] ([tag]), under its card: each action's button, icon and label, laid out
 * by [ActionsMeasurePolicy] as the card travels ([offset], in px, negative as the tray opens) and
 * the first action's full swipe arms ([arm], which fades the others). [mirrored] puts the tray at
 * the row's start. While [open], a tap on a button runs its action and closes the row ([onSide]);
 * [dimmed] draws the tray at half strength.
 */
@Composable
internal fun ActionsLayer(
    actions: List<RowAction>, offset: () -> Float, arm: () -> Float, mirrored: Boolean, tag: String, onSide: (Side) -> Unit,
    modifier: Modifier, open: Boolean, dimmed: Boolean? = null,
) {
    val density = LocalDensity.current
    val geo = remember(density, actions.size) { Geo(density, actions.size) }
    val alpha = if (dimmed == true) 0.5f else 1f
    val iconDp = with(density) { geo.iconSize.toDp() }
    val palette = pal
    Layout(
        content = {
            actions.forEachIndexed { i, action ->
                val description = stringResource(action.descriptionRes)
                val rect = RectDrawLambda((if (i == 0) palette.fill else palette.surface).value.toLong(), geo, i, offset, arm, alpha)
                Box(
                    Modifier.drawBehind { rect(this) }
                        .clickable(open) { action.run.invoke(); onSide(Side.NONE) }
                        .semantics { contentDescription = description }
                        .testTag(action.tag),
                )
            }
            actions.forEachIndexed { i, action ->
                val icon = IconDrawLambda(offset, geo, i, palette.textMute.value.toLong(), palette.text.value.toLong(), rememberVectorPainter(action.icon), arm, alpha)
                Box(Modifier.size(iconDp).drawBehind { icon(this) })
            }
            actions.forEachIndexed { i, action ->
                val style = LayerStyleLambda(geo, i, offset, arm, alpha)
                Text(stringResource(action.labelRes), Modifier.graphicsLayer { style(this) }, color = palette.textDim, style = Type.small)
            }
        },
        modifier = modifier.fillMaxSize().testTag(tag),
        measurePolicy = remember(geo, mirrored) { ActionsMeasurePolicy(offset, arm, actions.size, geo, mirrored) },
    )
}

/** [ActionsLayer] called in its compiled form, as its restart lambda [ActionsLayerLambda] does; [defaults] is unused here. */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
@JvmName("actionsLayerLowered")
internal fun ActionsLayer(
    actions: List<RowAction>, offset: () -> Float, arm: () -> Float, mirrored: Boolean, tag: String, onSide: (Side) -> Unit,
    modifier: Modifier, open: Boolean, dimmed: Boolean?, composer: Composer, changed: Int, defaults: Int,
) {
    val content: @Composable () -> Unit = { ActionsLayer(actions, offset, arm, mirrored, tag, onSide, modifier, open, dimmed) }
    (content as (Composer, Int) -> Unit)(composer, changed)
}
