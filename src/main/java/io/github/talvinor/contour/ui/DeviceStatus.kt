package io.github.talvinor.contour.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link

/** The attached DAC's name, or the link's state while there is none; a tap runs [onClick]. */
@Composable
fun DeviceStatus(controller: DeviceController, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val link = controller.link
    Text(
        controller.dacTarget?.caps?.name ?: link.name,
        modifier.clickable(onClick = onClick).testTag("device_status"),
        color = if (link == Link.CONNECTED) pal.accent else pal.textMute,
        style = Type.small,
    )
}

/** [DeviceStatus] in its compiled form, as the header's hand-lowered code calls it; a null [modifier] is the default. */
object CommonKt {
    @Suppress("UNCHECKED_CAST", "FunctionName")
    fun DeviceStatus(controller: DeviceController, onClick: () -> Unit, modifier: Modifier?, composer: Composer, changed: Int) {
        val content: @Composable () -> Unit = { DeviceStatus(controller, onClick, modifier ?: Modifier) }
        (content as (Composer, Int) -> Unit)(composer, changed)
    }
}
