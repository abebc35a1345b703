/*
 * Runs two service write tests against the DAC, each sending one request through the client and
 * showing the WriteResult it returns.
 */
package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.WalkPlay

suspend fun DeviceController.serviceTestWrite(handle: DacHandle) {
    showWrite(
        client.withDevice(handle, snapshotRequest(client, handle, 2)) as WriteResult,
    )
}

suspend fun DeviceController.serviceTestWriteFlat(handle: DacHandle) {
    val protocol = DacClient.protocol(handle)
    val plan =
        if (protocol == DeviceProtocol.MICRO) {
            DevicePlan.Ready(0, List(8) { WalkPlay.factoryFlat(it) })
        } else {
            DevicePlan.Ready(0, List(protocol.caps.bands) { index -> protocol.flatBand(index) })
        }
    showWrite(
        client.withDevice(handle, focusPlanRequest(client, handle, plan)) as WriteResult,
    )
}
