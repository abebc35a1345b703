package io.github.talvinor.contour.ui.dac

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.ui.Type
import io.github.talvinor.contour.ui.pal
import io.github.talvinor.contour.ui.readSettingsOnDacPage
import io.github.talvinor.contour.usb.DeviceController

/** The DAC page: the attached DAC's settings as last read, read again when the page opens. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun DacScreen(controller: DeviceController, statusTop: Dp, fabSpace: Dp, onToast: (Int) -> Unit) {
    readSettingsOnDacPage(true, controller)
    val context = LocalContext.current
    val target = controller.dacTarget ?: return
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(top = statusTop + 8.dp, start = 22.dp, end = 22.dp, bottom = fabSpace),
    ) {
        Text(target.caps.name, color = pal.text, style = Type.screenTitle)
        target.settings.forEach { setting ->
            val value = controller.settingValues[setting.id]?.value
            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp).testTag("dac_setting_" + setting.id)) {
                Text(setting.label, Modifier.weight(1f), color = pal.textDim, style = Type.label)
                Text(value?.let { format(context, setting, it).resolve(context) } ?: "–", color = pal.text, style = Type.label)
            }
        }
    }
}
