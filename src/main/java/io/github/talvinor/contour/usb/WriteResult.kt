package io.github.talvinor.contour.usb

/**
 * What a write to the DAC gave: [verified] when the read-back holds what was written, the
 * differences otherwise, the times taken, the state read back, the EQ index it left (to go
 * back to) and, when the DAC still has to save, the save to wait for.
 */
data class WriteResult(
    val verified: Boolean,
    val mismatches: List<String>,
    val writeMs: Long,
    val readBackMs: Long,
    val readBack: DacSnapshot?,
    val previousIndex: Int? = null,
    val pending: DeviceController.PendingVerify? = null,
)
