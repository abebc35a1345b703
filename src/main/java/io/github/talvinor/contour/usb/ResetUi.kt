package io.github.talvinor.contour.usb

import io.github.talvinor.contour.ui.UiText

/** What the factory reset sheet shows. */
sealed class ResetUi {
    object Idle : ResetUi()

    /** Asking the user to confirm. */
    object Confirm : ResetUi()

    /** Writing the copy back. */
    object Restoring : ResetUi()

    data class Running(val step: Step) : ResetUi()

    enum class Step { SEND, WAIT, READ, REPLUG }

    /** The reset ran: what changed against the copy saved in [fileName]. */
    data class Result(val changes: List<String>, val note: String?, val fileName: String) : ResetUi()

    /** It failed; [sent] when the reset went out, [canRestore] when the copy can be written back. */
    data class Failed(val text: UiText, val fileName: String?, val sent: Boolean, val canRestore: Boolean) : ResetUi()

    /** The copy was written back, line by line. */
    data class Restored(val lines: List<String>, val ok: Boolean) : ResetUi()
}
