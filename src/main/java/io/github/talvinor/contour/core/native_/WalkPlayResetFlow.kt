package io.github.talvinor.contour.core.native_

/** The steps of a WalkPlay factory reset, as [ResetFlow] takes them. */
class WalkPlayResetFlow : ResetFlow<WalkPlayResetBackup>() {
    typealias Step = ResetFlow.Step
    typealias Ticket = ResetFlow.Ticket<WalkPlayResetBackup>

    /** Each known setting, the preamp and the bands that differ after the reset, as "label: before -> after". */
    fun compared(after: WalkPlayResetBackup, known: (String) -> Boolean, label: (String) -> String): List<String> {
        val before = compare()
        val changes = settingChanges(before.settings, after.settings, known, label)
        val preamp = if (after.preampDb == before.preampDb) emptyList() else listOf("preamp: ${before.preampDb} -> ${after.preampDb} dB")
        val bands = if (after.bands == before.bands) emptyList() else listOf("EQ bands: changed")
        return changes + preamp + bands
    }
}
