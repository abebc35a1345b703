package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.ui.UiText.Res
import java.util.concurrent.CancellationException

/**
 * Run [op] against the DAC. On success the error is cleared, or the snapshot is dropped when
 * the target or connection changed underneath; on failure the error is logged, the snapshot is
 * dropped unless it may be kept, and the [failed] message is published. `busy` is always
 * released at the end.
 */
internal suspend fun DeviceController.launchOp(op: suspend (DacHandle) -> Unit, d: DacHandle, failed: Int, started: DeviceTarget, epoch: Long, what: String, keepSnapshot: Boolean) {
    try {
        op(d)
        // An experimental target counts as unchanged only while the connection epoch is the same;
        // a non-experimental one also counts when the protocol still matches it.
        if ((!started.experimental && protocol == started) || epoch == connectionEpoch) setError(null) else setSnapshot(null)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        UsbLog.line("$what failed: ${e.message}")
        // The snapshot survives a failure only when the caller allows it and the connection is the
        // same one.
        if (!keepSnapshot || epoch != connectionEpoch) setSnapshot(null)
        setError(Res(failed, listOf(FailureText.of(e))))
    } finally {
        busy = false
    }
}
