package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.native_.MoondropCodec

// The per-setting write op: runs one setting command inside `withDevice`; [variant] picks the setting.
private class DacWriteOperation(
    private val contor: DeviceController,
    private val value: Int,
    private val variant: Byte,
) {
      suspend operator fun invoke(dac: DacHandle): WriteResult {
        val client = contor.client
        // Variant 0 turns silent on only for value 1; 1 keeps only the low 8 bits (300 → 44); 2
        // and any other variant take tenths (-35 → -3.5).
        return when (variant) {
          0.toByte() -> client.withDevice(dac,
            { v -> v.setSilentSwitch(value == 1) },
          )
          1.toByte() -> client.withDevice(dac,
            { v -> v.setSleepMinutes(value.toUByte()) },
          )
          2.toByte() -> client.withDevice(dac,
            { v -> v.setParametricGain(MoondropCodec.GainRegister.GLOBAL, value / 10.0 /* tenths */) },
          )
          else -> client.withDevice(dac,
            { v -> v.setParametricGain(MoondropCodec.GainRegister.PRE, value / 10.0 /* tenths */) },
          )
        }
    }

}
