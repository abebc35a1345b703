/*
 * Renders one pager page by mapping its index through a list of page ids to the tune, DAC or
 * library screen, each wrapped in a full-size box with a test tag. The class holds the shared
 * controller, model, sender, actions, preferences and layout insets, so the pager's content lambda
 * can call it once per visible page. The DAC page turns string resource ids into snackbars, and
 * the library page's archive toggle updates both a Compose state and the shared preferences.
 */
package io.github.talvinor.contour.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.dac.DacScreen
import io.github.talvinor.contour.ui.library.LibraryScreenComposable
import io.github.talvinor.contour.ui.tune.TuneScreenComposable
import io.github.talvinor.contour.usb.DeviceController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ContourAppPage(
    private val pageIds: State<List<Int>>,
    private val sController: DeviceController,
    private val statusTop: Dp,
    private val fabSpace: Dp,
    private val scope: CoroutineScope,
    private val context: Context,
    private val snackbar: SnackbarHostState,
    private val model: AppModel,
    private val sender: Sender,
    private val editor: DacEditor,
    private val tune: TuneActions,
    private val library: LibraryActions,
    private val prefs: SharedPreferences,
    private val pager: PagerState,
    private val archiveOpen: MutableState<Boolean>,
) {

    // Page ids: 0 is the tune page, 2 the DAC page, anything else the library.
    @Composable
    operator fun PagerScope.invoke(pageIndex: Int) {
        // A pageIndex past the end of the id list yields null, which falls to the else branch; for
        // example, index 3 with ids [0, 2] shows the library.
        when (pageIds.value.getOrNull(pageIndex)) {
            0 -> Box(modifier = Modifier.fillMaxSize().testTag("page_tune")) {
                TuneScreenComposable(model, sController, sender, editor, tune, statusTop, fabSpace)()
            }
            2 -> Box(modifier = Modifier.fillMaxSize().testTag("page_dac")) {
                // Keyed on scope and context, so DacScreen gets the same lambda across
                // recompositions until one of them changes; each call launches its own coroutine
                // that shows the resolved string.
                val registerTileSuccess: (Int) -> Unit = remember(scope, context) {
                    { resId -> scope.launch { snackbar.showSnackbar(context.getString(resId)) } }
                }
                DacScreen(sController, statusTop, fabSpace, registerTileSuccess)
            }
            else -> Box(modifier = Modifier.fillMaxSize().testTag("page_library")) {
                // The second-to-last argument is true only while the pager has settled on this
                // index, so it stays false mid-swipe.
                LibraryScreenComposable(
                    model,
                    sController,
                    sender,
                    library,
                    archiveOpen.value,
                    remember(prefs) {
                        { value: Boolean ->
                            archiveOpen.value = value
                            // The in-memory state is set first so the UI reflects the toggle at
                            // once, while apply() persists it in the background.
                            prefs.edit().putBoolean("archiveOpen", value).apply()
                        }
                    },
                    statusTop,
                    fabSpace,
                    pager.settledPage == pageIndex,
                    0,
                )(currentComposer, 0)
            }
        }
    }
}
