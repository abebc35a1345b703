/*
 * Runs one setting write on the DAC inside `client.withDevice`, choosing the path by [variant].
 * Variant 0 toggles the KT EQ switch, reading the device first, then running the new write map and
 * queuing a save. Variant 1 hands off to `DacClientAction`. Variant 2 writes the global gain
 * register, and any other byte writes the pre gain register.
 */
package io.github.talvinor.contour.usb

import android.os.SystemClock
import io.github.talvinor.contour.core.native_.FamilySession
import io.github.talvinor.contour.core.native_.KtMicroCodec
import io.github.talvinor.contour.core.native_.KtWriteMap

import io.github.talvinor.contour.core.native_.MoondropCodec

// The per-setting write op: runs one setting command inside `withDevice`; [variant] picks the setting.
internal class DacWriteOperation(
    private val contor: DeviceController,
    private val value: Int,
    private val variant: Byte,
) {
      suspend operator fun invoke(dac: DacHandle): WriteResult {
        val client = contor.client
        return when (variant) {
          0.toByte() -> client.withDevice(dac,
            { v ->
              // The KT EQ switch: its register written on or off, then the save.
              val repo = FamilySession(checkNotNull(dac.target.ktMicro), WalkPlayPort(v, dac))
              val read = repo.read()
              // A value of 1 writes EQ_ON; any other value, such as 2, writes 0 and turns EQ off.
              val on = if (value == 1) KtMicroCodec.EQ_ON else 0
              val frames = listOf(KtMicroCodec.Frame(4, KtMicroCodec.packet(read.model.registers.enableRegister, KtMicroCodec.WRITE, listOf(on, 0, 0, 0))),
                KtMicroCodec.Frame(8, KtMicroCodec.packet()))
              // The new map reuses the model, key and bands from the read, with registers sorted
              // by register number.
              val map = KtWriteMap(read.model, read.deviceKey, frames, read.registers.sortedBy { it.register }, read.bands, on, null)
              repo.lastRead = map
              repo.run(map)
              // The save is stamped with `elapsedRealtime`, a monotonic clock that wall-clock
              // changes don't shift.
              DacClient.savePending(repo, SystemClock.elapsedRealtime())
            },
          )
          1.toByte() -> client.withDevice(dac,
            DacClientAction(client, dac, value, 0),
          ) as WriteResult
          // [value] is in tenths, so 35 is written as 3.5.
          2.toByte() -> client.withDevice(dac,
            DacClientGainWrite(client, dac, MoondropCodec.GainRegister.GLOBAL, value / 10.0 /* tenths */),
          )
          else -> client.withDevice(dac,
            DacClientGainWrite(client, dac, MoondropCodec.GainRegister.PRE, value / 10.0 /* tenths */),
          )
        }
    }

}
