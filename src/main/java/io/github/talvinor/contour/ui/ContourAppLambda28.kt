/*
 * Draws one of two composables on the composer it is handed, chosen by the constructor that set
 * classId. The captured values sit in untyped slots, and each branch casts them back, so a
 * constructor's slot order must match the casts in its branch. The first variant builds one line
 * of text for an incoming import. The second stacks the response graph with an optional button and
 * a bottom notice.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Incoming
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.tune.AbButton
import io.github.talvinor.contour.ui.tune.GraphNotice
import io.github.talvinor.contour.ui.tune.ResponseGraph

// Variant 0: the label of an incoming import. Variant 1: the response graph with its A/B button and notice.
@Suppress("UNCHECKED_CAST")
class ContourAppLambda28 private constructor(
  private val classId: Byte,
  private val first: Any?,
  private val flag: Boolean,
  private val second: Any?,
  private val third: Any?
) : (Composer, Int) -> Unit {

  /**
   * Stores eq, incoming and text in slots first, second and third, which is the order ImportLabel
   * reads them in.
   */
  constructor(eq: ImportedEq?, flag: Boolean, incoming: Incoming, text: UiText?) : this(0, eq, flag, incoming, text)

  /**
   * Profile goes into the second slot before sender, so GraphCell casts second to Profile and
   * third to Sender.
   */
  constructor(model: AppModel, profile: Profile, sender: Sender, flag: Boolean) : this(1, model, flag, profile, sender)

  override fun invoke(composer: Composer, changed: Int) {
    val content: @Composable () -> Unit = {
      when (classId.toInt()) {
        0 -> ImportLabel()
        else -> GraphCell()
      }
    }
    // A composable lambda compiles to (Composer, Int) -> Unit, so it can run on the given composer.
    (content as (Composer, Int) -> Unit)(composer, changed)
  }

  @Composable
  private fun ImportLabel() {
    val preview = first as ImportedEq?
    val it = second as Incoming
    val error = third as UiText?
    val label: String
    if (preview == null || !flag) {
      // With no preview, or when flag is false, the label is an error. The incoming error wins
      // over the captured one, and the no-filters message is the last fallback.
      label = (it.error ?: error ?: UiText.Res(R.string.import_error_no_filters, emptyList())).asString()
    } else {
      val bands = preview.bands.size
      val name = it.name ?: stringResource(R.string.incoming_default_name)
      label = if (error != null) {
        // The band count picks the plural form and is also a format argument. With 3 bands and
        // name X, the text receives X, 3 and the error text.
        pluralStringResource(R.plurals.incoming_summary_report, bands, name, bands, error.asString())
      } else {
        pluralStringResource(R.plurals.incoming_summary, bands, name, bands)
      }
    }
    Text(text = label)
  }

  @Composable
  private fun GraphCell() {
    val model = first as AppModel
    val device = second as Profile
    val sender = third as Sender
    // Later children draw over earlier ones, so the button and the notice sit on top of the graph.
    // The button appears only when sender.canAb accepts this profile.
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
      ResponseGraph(model, device, Modifier.fillMaxSize(), sender.device.abBypassed, flag)
      if (sender.canAb(device)) {
        AbButton(sender, device, Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = 8.dp))
      }
      GraphNotice(model, Modifier.align(Alignment.BottomCenter).padding(start = 12.dp, end = 12.dp, bottom = 12.dp))
    }
  }
}
