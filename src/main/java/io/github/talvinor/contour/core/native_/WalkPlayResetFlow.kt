package io.github.talvinor.contour.core.native_

/**
 * The steps of a WalkPlay factory reset: the copy is taken, the user confirms, the reset is sent,
 * the DAC read again is compared with the copy, and the copy may be written back.
 */
class WalkPlayResetFlow {
    enum class Step { IDLE, BACKED_UP, CONFIRMED, PERFORMING, COMPARED, RESTORED }

    /** Handed to the reset send: proof that the copy was taken and the user confirmed. */
    class Ticket internal constructor(val backup: WalkPlayResetBackup)

    var step = Step.IDLE
        private set
    var backup: WalkPlayResetBackup? = null
        private set

    fun begin(copy: WalkPlayResetBackup) {
        backup = copy
        step = Step.BACKED_UP
    }

    fun confirm(): Ticket {
        check(step == Step.BACKED_UP) { "No copy of the DAC was taken; nothing was sent" }
        step = Step.CONFIRMED
        return Ticket(checkNotNull(backup))
    }

    fun sent() {
        step = Step.PERFORMING
    }

    /** Each known setting, the preamp and the bands that differ after the reset, as "label: before -> after". */
    fun compared(after: WalkPlayResetBackup, known: (String) -> Boolean, label: (String) -> String): List<String> {
        val before = checkNotNull(backup)
        step = Step.COMPARED
        val changes = settingChanges(before.settings, after.settings, known, label)
        val preamp = if (after.preampDb == before.preampDb) emptyList() else listOf("preamp: ${before.preampDb} -> ${after.preampDb} dB")
        val bands = if (after.bands == before.bands) emptyList() else listOf("EQ bands: changed")
        return changes + preamp + bands
    }

    fun restored() {
        step = Step.RESTORED
    }
}
