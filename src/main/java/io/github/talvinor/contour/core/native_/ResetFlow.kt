package io.github.talvinor.contour.core.native_

/**
 * The steps of a factory reset: the copy [B] is taken, the user confirms, the reset is sent, the
 * DAC read again is compared with the copy, and the copy may be written back.
 */
abstract class ResetFlow<B : Any> {
    enum class Step { IDLE, BACKED_UP, CONFIRMED, PERFORMING, COMPARED, RESTORED }

    /** Handed to the reset send: proof that the copy was taken and the user confirmed. */
    class Ticket<B> internal constructor(val backup: B)

    var step = Step.IDLE
        private set
    var backup: B? = null
        private set

    fun begin(copy: B) {
        backup = copy
        step = Step.BACKED_UP
    }

    fun confirm(): Ticket<B> {
        check(step == Step.BACKED_UP) { "No copy of the DAC was taken; nothing was sent" }
        step = Step.CONFIRMED
        return Ticket(checkNotNull(backup))
    }

    fun sent() {
        step = Step.PERFORMING
    }

    /** The copy to compare the DAC read after the reset with; the flow is compared from here on. */
    protected fun compare(): B {
        val before = checkNotNull(backup)
        step = Step.COMPARED
        return before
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
