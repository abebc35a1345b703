/*
 * Reads the height limit from the enclosing BoxWithConstraints and gathers three composable
 * groups: the top content, a ContourAppLambda28 block and the below-graph content. It hands them
 * in that order to a custom Layout. The measure policy is keyed on that height and the top
 * padding, so it is rebuilt only when either changes. Padding applied after verticalScroll sits
 * inside the scrolled content and moves with it.
 */
package io.github.talvinor.contour.ui.tune

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.ContourAppLambda28
import io.github.talvinor.contour.ui.TuneActions
import io.github.talvinor.contour.usb.DeviceController

/**
 * Builds the three tune sections and lays them out in one vertically scrolling column measured by
 * ThreeRowLayoutPolicy.
 */
internal class TuneSections(
    private val padding: Dp,
    private val model: AppModel,
    private val profile: Profile,
    private val sender: Sender,
    private val tuneActions: TuneActions,
    private val simpleMode: Boolean,
    private val advancedMode: Boolean,
    private val controller: DeviceController,
    private val editor: DacEditor,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        // This is read from the outer scope because verticalScroll lets the column measure with
        // unbounded height, so the policy could not otherwise learn how tall the viewport is.
        val maxHeight = scope.constraints.maxHeight
        // The list order is the group order the policy receives: index 0 is the top content, 1 is
        // the ContourAppLambda28 block and 2 is TuneBelowGraph.
        val items: List<@Composable () -> Unit> =
            buildList {
                // The simple-mode flag drives only this section; the other two receive
                // advancedMode.
                add(
                    TuneScreenContent(
                        model = model,
                        profile = profile,
                        sender = sender,
                        actions = tuneActions,
                        enabled = simpleMode,

                    ),
                )
                // It is wrapped in a lambda because ContourAppLambda28's result is invoked with
                // the current composer and 0, not supplied as a ready composable value.
                add {
                    ContourAppLambda28(
                        model = model,
                        profile = profile,
                        sender = sender,
                        flag = advancedMode,

                    )(currentComposer, 0)
                }
                add(
                    TuneBelowGraph(
                        model = model,
                        profile = profile,
                        controller = controller,
                        sender = sender,
                        editor = editor,
                        tuneActions = tuneActions,
                        advancedMode = advancedMode,

                    ),
                )
            }
        // Each item is measured as its own content group; the policy depends on the top padding and the available height
        Layout(
            contents = items,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(top = padding)
                    .padding(horizontal = 16.dp),
            measurePolicy = remember(maxHeight, padding) { ThreeRowLayoutPolicy(padding, maxHeight) },
        )
    }
}
