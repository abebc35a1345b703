/*
 * Builds the app's root screen: a horizontal pager of page ids with a bottom page bar, snackbars,
 * a save and delete status banner, and overlays for debug, licences, sync-all, incoming imports,
 * sheets, factory reset and the beta board. Page ids map to pager indices through a list that
 * holds page 2 only while the controller has a DAC target, and pagerRef gives remembered lambdas
 * the latest list. LaunchedEffects connect model state to side effects: page requests scroll the
 * pager, settled-page changes tick haptics and notify the sender, the current profile is pushed to
 * the sender, and notices and deletions become snackbars. The open sheet lives in model.sheet,
 * which is shared with LibraryActions and TuneActions, and back is handled only when nothing
 * covers the pager.
 */
package io.github.talvinor.contour.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.MainActivity
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Incoming
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.PagerLock
import io.github.talvinor.contour.ui.sheets.BandSheetContent
import io.github.talvinor.contour.ui.sheets.EditSheet
import io.github.talvinor.contour.ui.sheets.FactoryResetSheet
import io.github.talvinor.contour.ui.sheets.NewProfileSheet
import io.github.talvinor.contour.ui.sheets.SendFailureSheet
import io.github.talvinor.contour.ui.sheets.Sheet
import io.github.talvinor.contour.ui.sheets.ValueSheet
import io.github.talvinor.contour.ui.tune.Param
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.ResetUi
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * page is the page id to open on, not a pager index. sheet and incoming are requests passed in
 * from outside: a sheet is copied into the model's sheet state, and an incoming import shows a
 * dialog until onIncomingDismiss is called.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun ContourAppContent(
    controller: DeviceController,
    page: Int,
    incoming: Incoming?,
    sheet: Sheet?,
    sender: Sender,
    onLibraryAction: () -> Unit,
    model: AppModel,
    haptics: Haptics,
    onIncomingDismiss: () -> Unit,
    onSheetAction: (String, String) -> Unit,
    editor: DacEditor,
    lock: PagerLock,
) {
    val context = LocalContext.current

    // SharedPreferences for UI-only persisted state.
    val prefs = remember {
        // The "ui" preferences hold the archiveOpen flag read below and the playBetaSeen flag
        // written when the beta board is dismissed for good.
        context.getSharedPreferences("ui", Context.MODE_PRIVATE)
    }

    // The page list gains page 2 only while a DAC target is known; it is rebuilt when that changes.
    val hasDac = controller.dacTarget != null
    // With a DAC the ids are [2, 0, 1], so page 2 sits at index 0 and page 1 at index 2. Without
    // one they are [0, 1].
    val pager = remember(hasDac) {
        if (hasDac) listOf(2, 0, 1) else listOf(0, 1)
    }
    // The lambdas remembered below are keyed on this state holder rather than on the list, so they
    // are not rebuilt; they read the list through it to see the newest value.
    val pagerRef = rememberUpdatedState(pager)
    // A requested id that is not in the list falls back to index 0. For example, page 2 without a
    // DAC gives indexOf of -1, so the pager opens at index 0, which is page 0.
    val startIndex = (pager.indexOf(page).takeIf { it >= 0 } ?: 0)
    // Passing a lambda lets the pager read the size each time it needs it, so the count goes from
    // 2 to 3 when a DAC target appears.
    val pageCount = remember(pagerRef) { { pagerRef.value.size } }
    val pagerState = rememberPagerState(
        initialPage = startIndex,
        initialPageOffsetFraction = 0f,
        pageCount = pageCount,
    )
    // Maps a pager index to its page id, or null when the index is out of range.
    val pageAt: (Int) -> Int? = remember(pagerRef) { { index -> pagerRef.value.getOrNull(index) } }
    val scope = rememberCoroutineScope()

    val sheetState = model.sheet
    // These flags are MutableState objects rather than plain delegates so that LibraryActions and
    // the sync-all dialog buttons can be handed the same holders.
    val debugState = remember { mutableStateOf(false) }
    val licencesState = remember { mutableStateOf(false) }
    val syncAllState = remember { mutableStateOf(false) }
    var showDebug by debugState
    var showLicences by licencesState
    var showSyncAll by syncAllState
    val archiveOpen = remember { mutableStateOf(prefs.getBoolean("archiveOpen", false)) }
    // This is tri-state: null means not yet decided. rememberSaveable keeps the decision across
    // activity recreation.
    val playBetaBoard = rememberSaveable { mutableStateOf<Boolean?>(null) }

    // This runs once per composition entry and decides only while the value is still null, so a
    // restored decision is kept.
    LaunchedEffect(Unit) {
        if (playBetaBoard.value == null) {
            // Not shown when the app opened with an incoming import, which may still be being read.
            val opensWithEq = (context as? MainActivity)?.opensWithEq == true
            // The board is shown only when there is no incoming import, the activity is not
            // opening with an EQ, and playBetaSeen is unset.
            playBetaBoard.value = incoming == null && !opensWithEq && !prefs.getBoolean("playBetaSeen", false)
        }
    }

    val snackbarHostState = remember { SnackbarHostState() }

    val statusTop = with(LocalDensity.current) {
        WindowInsets.statusBars.getTop(this).toDp()
    }
    val bottomPad = with(LocalDensity.current) {
        WindowInsets.navigationBars.getBottom(this).toDp()
    } + 16.dp
    // Space kept free above the page bar for the floating action.
    val fabSpace = bottomPad + 56.dp + 8.dp

    // The effect is keyed on the sheet value, so the same request does not reopen the sheet after
    // it is dismissed unless the value changes. onLibraryAction lets the caller react once the
    // request has been moved into the model.
    LaunchedEffect(sheet) {
        if (sheet != null) {
            sheetState.value = sheet
            onLibraryAction()
        }
    }

    // Each scroll is launched in the outer scope, so collecting further requests is not suspended
    // while an animation runs.
    LaunchedEffect(pagerState) {
        model.pageRequests.collect { target ->
            scope.launch {
                // coerceAtLeast(0) sends an id missing from the list, such as 2 without a DAC, to
                // index 0.
                pagerState.animateScrollToPage(pagerRef.value.indexOf(target).coerceAtLeast(0))
            }
        }
    }

    LaunchedEffect(pagerState) {
        // snapshotFlow emits only when the settled page id changes, so swiping within a page does
        // not tick; its first value is the page the app opens on, which is no change.
        snapshotFlow { pageAt(pagerState.settledPage) }.drop(1).collect { haptics.tick() }
    }

    // Besides the page, the keys include link, connectReads and hasDac, so the refresh runs again
    // when any of them changes while the sync page is settled.
    val onSyncPage = pageAt(pagerState.settledPage) == 2
    LaunchedEffect(onSyncPage, controller.link, controller.connectReads, hasDac) {
        if (onSyncPage) controller.refresh()
    }

    LaunchedEffect(pagerState) {
        // There is no drop here, so the sender also learns the opening page. The value is null if
        // the settled index lies past the list.
        snapshotFlow { pageAt(pagerState.settledPage) }.collect { sender.onPage(it) }
    }

    val current = model.current
    // Each new non-null profile is pushed to the sender; a null profile is ignored.
    LaunchedEffect(current) {
        current?.let { sender.push(it) }
    }

    val notice = model.notice
    // The notice is cleared before it is shown. The snackbar is launched in the composable's scope
    // rather than inside this effect, because clearing the notice changes this effect's key, which
    // cancels its coroutine.
    LaunchedEffect(notice) {
        if (notice != null) {
            model.clearNotice()
            scope.launch { snackbarHostState.showSnackbar(notice.text.resolve(context)) }
        }
    }

    val deleted = model.recentlyDeleted
    // The effect is keyed on the id, so each new deletion gets its own snackbar. Undo happens only
    // when the user taps the action.
    LaunchedEffect(deleted?.id) {
        if (deleted != null) {
            scope.launch {
                val result = snackbarHostState.showSnackbar(
                    context.getString(R.string.app_deleted),
                    actionLabel = context.getString(R.string.app_undo),
                )
                if (result == SnackbarResult.ActionPerformed) model.undoDelete()
            }
        }
    }

    // Both action objects are rebuilt only when the model instance changes, and they capture the
    // shared sheet and dialog state holders.
    val libraryActions = remember(model) {
        LibraryActions(sender, sheetState, model, syncAllState, snackbarHostState, scope, context, debugState, licencesState)
    }
    val tuneActions = remember(model) { TuneActions(sender, sheetState) }

    // testTagsAsResourceId exposes the testTag values below as resource ids for UI automation.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pal.bg, RectangleShape)
            .semantics { testTagsAsResourceId = true },
    ) {
        // Keying pages by id keeps each page's composed state attached to its id when the list
        // grows from [0, 1] to [2, 0, 1]. Swiping is disabled while lock.held is above zero.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            beyondViewportPageCount = 1,
            userScrollEnabled = !(lock.held > 0),
            key = { index -> pagerRef.value[index] },
        ) { index ->
            with(
                ContourAppPage(
                    pagerRef, controller, statusTop, fabSpace, scope, context, snackbarHostState,
                    model, sender, editor, tuneActions, libraryActions, prefs, pagerState, archiveOpen,
                ),
            ) { invoke(index) }
        }

        // PageBar is given page ids, and its callback maps an id to an index in the same way as
        // the page-request effect.
        PageBar(
            pagerState,
            pager,
            { target: Int ->
                scope.launch {
                    pagerState.animateScrollToPage(pagerRef.value.indexOf(target).coerceAtLeast(0))
                }
            },
            Modifier.align(Alignment.BottomCenter).padding(bottom = bottomPad),
        )

        // Snackbars sit 56dp below the status bar inset.
        SnackbarHost(
            snackbarHostState,
            Modifier.align(Alignment.TopCenter).padding(top = statusTop + 56.dp),
        ) { Snackbar(it) }

        // A save error takes priority and offers a retry; otherwise the banner shows the deleting
        // message without a button.
        if (model.saveError || model.deleting) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = statusTop + 8.dp, end = 16.dp)
                    .background(pal.surface2, RoundedCornerShape(20.dp))
                    .padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(if (model.saveError) R.string.app_not_saved else R.string.app_saving_delete),
                    modifier = Modifier.weight(1f),
                    style = Type.label,
                )
                if (model.saveError) {
                    TextButton(onClick = { model.retrySave() }) {
                        Text(stringResource(R.string.app_retry))
                    }
                }
            }
        }

        // The debug and licences screens are drawn inside the Box, above the pager and the
        // banners.
        if (showDebug) {
            DebugScreen(controller, { showDebug = false })
        }
        if (showLicences) {
            LicencesScreen({ showLicences = false })
        }
    }

    if (showSyncAll) {
        AlertDialog(
            onDismissRequest = { showSyncAll = false },
            confirmButton = { ContourAppButtons(0, model, scope, context, snackbarHostState, state = syncAllState as MutableState<Any?>)() },
            modifier = Modifier.testTag("sync_all_dialog"),
            dismissButton = { ContourAppDialogs(0, syncAllState as MutableState<Any?>)() },
            title = { Text(stringResource(R.string.app_sync_all)) },
            text = { Text(stringResource(R.string.app_sync_all_body)) },
            shape = RoundedCornerShape(20.dp),
            containerColor = pal.surface2,
            titleContentColor = pal.text,
            textContentColor = pal.textDim,
        )
    }

    // Accepting imports the profile through the model and sender. onIncomingDismiss is called in
    // both cases.
    if (incoming != null) {
        IncomingDialog(model, incoming, { accepted: Boolean ->
            if (accepted) model.importIncoming(incoming, sender)
            onIncomingDismiss()
        })
    }

    val dismissSheet = { sheetState.value = null }
    // PlayBetaPreview is drawn by the beta-board branch further down, so it adds nothing here.
    when (val open = sheetState.value) {
        is Sheet.Edit -> EditSheet(model, open.id, dismissSheet, onSheetAction)
        Sheet.New -> NewProfileSheet(model, controller, editor, dismissSheet)
        is Sheet.Value -> ValueSheet(model, open.param, dismissSheet)
        is Sheet.BandActions -> BandSheetContent(model, open.index, dismissSheet, 0, 0)(currentComposer, 0)
        is Sheet.SendFailure -> SendFailureSheet(open.reason, dismissSheet)
        Sheet.PlayBetaPreview -> Unit
        null -> Unit
    }

    // The factory reset sheet stays up for every reset state other than Idle.
    if (controller.resetUi != ResetUi.Idle) {
        FactoryResetSheet(controller)
    }

    // The first-run board takes precedence over the preview. Its first callback only hides it,
    // while the second also stores playBetaSeen so it is not offered on later launches.
    if (playBetaBoard.value == true) {
        PlayBetaBoard(
            { playBetaBoard.value = false },
            {
                prefs.edit().putBoolean("playBetaSeen", true).apply()
                playBetaBoard.value = false
            },
        )
    } else if (sheetState.value == Sheet.PlayBetaPreview) {
        // The preview opened as a sheet only closes that sheet and writes no preference.
        PlayBetaBoard(dismissSheet, dismissSheet)
    }

    // Back leaves pages 0 and 2 while nothing is open over the pager.
    val currentId = pageAt(pagerState.currentPage)
    // On page 1, or while a sheet, board, debug or licences screen is open, this handler is
    // disabled and back goes to other handlers.
    val backEnabled = sheetState.value == null && playBetaBoard.value != true &&
        !showDebug && !showLicences && (currentId == 0 || currentId == 2)
    BackHandler(enabled = backEnabled) {
        scope.launch {
            // Page 1 is at index 2 with a DAC and index 1 without one.
            pagerState.animateScrollToPage(pagerRef.value.indexOf(1).coerceAtLeast(0))
        }
    }
}
