package io.github.talvinor.contour.core.native_

/**
 * The steps of a FiiO factory reset: the copy is taken, the user confirms, the reset is sent,
 * the DAC read again is compared with the copy, and the copy may be written back.
 */
class FiioResetFlow {
    enum class Step { IDLE, BACKED_UP, CONFIRMED, PERFORMING, COMPARED, RESTORED }

    /** Handed to the reset send: proof that the copy was taken and the user confirmed. */
    class Ticket internal constructor(val backup: FiioResetBackup)

    var step = Step.IDLE
        private set
    var backup: FiioResetBackup? = null
        private set

    fun begin(copy: FiioResetBackup) {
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

    /** Each known setting and the active slot that differ after the reset, as "label: before -> after". */
    fun compared(after: FiioResetBackup, known: (String) -> Boolean, label: (String) -> String): List<String> {
        val before = checkNotNull(backup)
        step = Step.COMPARED
        val changes = settingChanges(before.settings, after.settings, known, label)
        val slot = if (after.activeSlot == before.activeSlot) emptyList() else listOf("slot: ${before.activeSlot} -> ${after.activeSlot}")
        return changes + slot
    }

    fun restored() {
        step = Step.RESTORED
    }
}

/** Each [known] setting of [before] that reads otherwise in [after], as "label: before -> after", by id. */
internal fun settingChanges(
    before: Map<String, Int>,
    after: Map<String, Int>,
    known: (String) -> Boolean,
    label: (String) -> String,
): List<String> = before.keys.filter(known).sorted().mapNotNull { id ->
    val now = after[id]
    if (now == before[id]) null else "${label(id)}: ${before[id]} -> ${now ?: "not read"}"
}
