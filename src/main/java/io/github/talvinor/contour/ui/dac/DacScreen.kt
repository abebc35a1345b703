/*
 * Builds the DAC page from the controller's current target: one SettingRow per setting, then the
 * reset row. A value the user picks goes into pending and is shown ahead of the controller's
 * reading. opened keeps the first reading seen for each setting. A row is resettable while its
 * shown value differs from that reading, and its reset sends the reading back. One writing flag
 * disables every row while it is set, and messages appear as short toasts.
 */
package io.github.talvinor.contour.ui.dac

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.GapComposerLambda0
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.ui.CoreText
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.pal
import io.github.talvinor.contour.ui.readSettingsOnDacPage
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link

/**
 * The DAC page: the attached DAC's settings, read again when the page opens, each written as it is
 * changed; a row's reset writes back the value read when the page opened. Below them, the factory
 * reset.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun DacScreen(controller: DeviceController, statusTop: Dp, fabSpace: Dp, onToast: (Int) -> Unit) {
    readSettingsOnDacPage(controller.link == Link.CONNECTED, controller)
    val context = LocalContext.current
    // With no target the page draws nothing, though readSettingsOnDacPage has already run.
    val target = controller.dacTarget ?: return
    // Both maps are keyed on target, so another DAC starts with no staged values and no opened
    // readings.
    val pending = remember(target) { mutableStateMapOf<String, Int>() }
    val opened = remember(target) { mutableStateMapOf<String, Int>() }
    val writing = remember { mutableStateOf(false) }
    // A UiText is resolved against the context; anything else is shown through toString.
    val say: (Any?) -> Unit = { text -> Toast.makeText(context, (text as? UiText)?.resolve(context) ?: text.toString(), Toast.LENGTH_SHORT).show() }
    val connected = controller.link == Link.CONNECTED
    LaunchedEffect(controller.settingValues) {
        // Only the first non-null reading per id is stored. Later readings never move the reset
        // point.
        controller.settingValues.forEach { (id, reading) -> if (id !in opened) reading.value?.let { opened[id] = it } }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(top = statusTop + 8.dp, start = 22.dp, end = 22.dp, bottom = fabSpace),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text(target.caps.name, color = pal.text, style = Type.screenTitle)
        target.settings.forEach { setting ->
            val selected = pending[setting.id] ?: controller.settingValues[setting.id]?.value
            val label = CoreText.translate(context, setting.label)
            val sendValue = DacScreenValueSender(writing.value, controller, setting, pending, writing, say, context, label)
            // Without an opened value the row is not resettable, and its reset sends nothing.
            SettingRow(
                setting, selected, setting.shown, setting.writeEnabled && connected && !writing.value,
                opened[setting.id]?.let { it != selected } == true, setting.step, sendValue,
                { say(context.getString(R.string.dac_not_writable, CoreText.translate(context, it))) }, {},
                { opened[setting.id]?.let(sendValue) }, {},
            )
        }
        // The reset row is disabled while disconnected or while the DAC is a preview.
        ResetRow(controller.resetEnabled, connected, controller.dacIsPreview, { GapComposerLambda0(controller, say, target.caps.name, 17).invoke() })
    }
}
