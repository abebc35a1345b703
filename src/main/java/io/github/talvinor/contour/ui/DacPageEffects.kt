/*
 * Composable side effects keyed on onDacPage, so each one restarts whenever the DAC page is
 * entered or left and is cancelled along with its composition.
 */
package io.github.talvinor.contour.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link

import kotlinx.coroutines.delay

@Composable
internal fun readSettingsOnDacPage(onDacPage: Boolean, controller: DeviceController) {
    LaunchedEffect(onDacPage) {
        if (onDacPage && !controller.dacIsPreview &&
            controller.link == Link.CONNECTED
        ) {
            controller.readSettings()
        }
    }
}

@Composable
internal fun resetTransferringAfterDelay(onDacPage: Boolean, controller: DeviceController) {
    LaunchedEffect(onDacPage) {
        // If onDacPage changes within the 250 ms, this run is cancelled, so transferring is
        // cleared only when the value has held that long and transfers is still zero.
        delay(250L)
        if (controller.transfers == 0) controller.transferring = false
    }
}

@Composable
internal fun followOnDacPage(onDacPage: Boolean, controller: DeviceController) {
    LaunchedEffect(onDacPage) { controller.follow() }
}
