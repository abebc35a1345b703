package io.github.talvinor.contour.core.native_

/** The steps of a FiiO factory reset, as [ResetFlow] takes them. */
class FiioResetFlow : ResetFlow<FiioResetBackup>() {
    typealias Step = ResetFlow.Step
    typealias Ticket = ResetFlow.Ticket<FiioResetBackup>

    /** Each known setting and the active slot that differ after the reset, as "label: before -> after". */
    fun compared(after: FiioResetBackup, known: (String) -> Boolean, label: (String) -> String): List<String> {
        val before = compare()
        val changes = settingChanges(before.settings, after.settings, known, label)
        val slot = if (after.activeSlot == before.activeSlot) emptyList() else listOf("slot: ${before.activeSlot} -> ${after.activeSlot}")
        return changes + slot
    }
}
