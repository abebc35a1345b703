/*
 * Draws one of three composables on the given composer, picked by the constructor that set
 * classId. Each constructor puts its arguments into four untyped slots that the chosen branch
 * casts back, so slot order and casts must stay in step. The menu variant records where its box
 * lands so the menu can read that position, and the rename variant gates and commits a new name.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import io.github.talvinor.contour.ui.tune.RenameLabel

// Variant 0: recomposes PageBar. Variant 1: a box that hosts a text context menu. Variant 2: the rename confirm button.
@Suppress("UNCHECKED_CAST")
internal class ContourAppLambda35 private constructor(
  private val classId: Byte,
  private val first: Any?,
  private val second: Any?,
  private val third: Any?,
  private val fourth: Any?
) : (Composer, Int) -> Unit {

  /**
   * The changed argument is accepted but not stored, because invoke always passes 1 for this
   * variant.
   */
  constructor(pagerState: PagerState, tabs: List<String>, onSelect: (Int) -> Unit, modifier: Modifier, changed: Int) :
    this(0, pagerState, tabs, onSelect, modifier)

  /**
   * The modifier goes into the fourth slot, so ContextMenuBox reads coordinates, content and
   * provider from the first three.
   */
  constructor(
    modifier: Modifier,
    coordinates: MutableState<LayoutCoordinates?>,
    content: @Composable () -> Unit,
    provider: BasicTextContextMenuProvider
  ) : this(1, coordinates, content, provider, modifier)

  constructor(label: String, onConfirm: () -> Unit, onRenamed: (String) -> Unit, input: MutableState<String>) :
    this(2, label, onConfirm, onRenamed, input)

  override fun invoke(composer: Composer, changed: Int) {
    val content: @Composable () -> Unit = {
      when (classId.toInt()) {
        0 -> PageBar(first as PagerState, second as List<Int>, third as (Int) -> Unit, fourth as Modifier)
        1 -> ContextMenuBox()
        else -> RenameConfirmButton()
      }
    }
    // The PageBar variant always recomposes and ignores the incoming flags.
    val flags = if (classId.toInt() == 0) 1 else changed
    // A composable lambda compiles to (Composer, Int) -> Unit, so it can run on the given composer.
    (content as (Composer, Int) -> Unit)(composer, flags)
  }

  @Composable
  private fun ContextMenuBox() {
    val modifier = fourth as Modifier
    val coordinates = first as MutableState<LayoutCoordinates?>
    val content = second as @Composable () -> Unit
    val provider = third as BasicTextContextMenuProvider
    // Remembering the callback keeps one lambda instance across recompositions. Each global
    // positioning writes the latest coordinates into the shared state.
    val onPositioned = remember { { layout: LayoutCoordinates -> coordinates.value = layout } }
    Box(
      modifier = modifier.onGloballyPositioned(onPositioned),
      contentAlignment = Alignment.TopStart,
      propagateMinConstraints = true
    ) {
      content()
      // The anchor reads coordinates.value when the menu calls it, not now, so the menu gets the
      // latest position; the menu opens only once the box is laid out.
      val anchor = remember { { coordinates.value!! } }
      provider.ContextMenu(anchor)
    }
  }

  @Composable
  private fun RenameConfirmButton() {
    val label = first as String
    val onConfirm = second as () -> Unit
    val onRenamed = third as (String) -> Unit
    val input = fourth as MutableState<String>
    // The button is disabled for an empty name or for one equal to the current label. For example,
    // label Bass with input Bass stays disabled.
    val canConfirm = input.value.isNotEmpty() && input.value != label
    val onClick = remember(onConfirm, onRenamed) {
      {
        // The input is read at click time, and onRenamed runs before onConfirm.
        onRenamed(input.value)
        onConfirm()
      }
    }
    TextButton(onClick = onClick, modifier = Modifier.testTag("slot_rename_confirm"), enabled = canConfirm) {
      RenameLabel(label, input)
    }
  }
}
