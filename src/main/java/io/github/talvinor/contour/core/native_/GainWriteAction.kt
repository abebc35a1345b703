package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.WalkPlay

/**
 * Writes one gain register and verifies the result by reading the device again.
 *
 * @param d The requested gain in dB; it is converted to the nearest Q8.8 step,
 *   whereby both the transmitted bytes, the expected rawQ8, and the log output
 *   report the same grid-exact value.
 */
internal class GainWriteAction(
    private val repo: FamilySession,
    private val register: MoondropCodec.GainRegister,
    private val d: Double,
) : () -> Any? {

    /** Verification reads the device again before and after the write. */
    override fun invoke(): Any? {
        // The cast throws ClassCastException if repo holds another catalog model.
        val model = repo.model as MoondropCatalog.Model
        val io = repo.io
        val gainOnGrid = MoondropCodec.gainOnGrid(model, register, d)
        // Q8.8 value, sent low byte first.
        val raw = WalkPlay.jsRound(MoondropCodec.gainOnGrid(model, register, d) * 256.0).toLong().toInt()
        val steps = arrayListOf(
            MoondropCodec.WriteStep(
                byteArrayOf(1, register.command, 2, (raw and 0xff).toByte(), ((raw and 0xffff) shr 8).toByte()),
                50L,
                "write ${register.what} $gainOnGrid dB (0x%02x)".format(register.command.toInt()),
            ),
        )
        // The same value as raw, compared below with the rawQ8 read back.
        val wanted = WalkPlay.jsRound(MoondropCodec.gainOnGrid(model, register, d) * 256.0).toLong().toInt()
        // Checked before anything is read or sent.
        for (step in steps) MoondropCodec.requireSendable(step.payload)
        // The state before the write. It is kept in repo and compared with the reread.
        val read = repo.read(true).also { repo.lastRead = it }
        // error() throws IllegalStateException, so this stops before anything is sent.
        if (register == MoondropCodec.GainRegister.PRE && read.preGain == null) {
            return error("Pre-gain (0x23) gave no valid read; it is not written over, nothing sent")
        }
        for (step in steps) {
            io.send(step.payload)
            io.pause(step.delayAfterMs)
        }
        val reread = repo.read(true)
        val mismatches = buildList {
            // The write must leave the active EQ index and the bands unchanged.
            if (reread.activeIndex != read.activeIndex) add("EQ index ${read.activeIndex} -> ${reread.activeIndex}")
            if (reread.bands != read.bands) add("the bands changed")
            val now = when (register) {
                MoondropCodec.GainRegister.PRE -> reread.preGain?.rawQ8
                MoondropCodec.GainRegister.GLOBAL -> reread.globalGain.rawQ8
            }
            when (now) {
                null -> add("${register.what} not read back")
                wanted -> {}
                else -> add("${register.what} $wanted -> $now (Q8.8)")
            }
        }
        // Verified only when nothing differs, and reason is null in that case.
        return WriteOutcome(
            verified = mismatches.isEmpty(),
            identical = false,
            reason = mismatches.joinToString("; ").takeIf { it.isNotEmpty() },
            readback = reread,
        )
    }
}
