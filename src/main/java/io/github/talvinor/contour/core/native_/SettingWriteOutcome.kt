package io.github.talvinor.contour.core.native_

/** What a setting write read back: the value written, nothing, or another value. */
sealed class SettingWriteOutcome {
    object Verified : SettingWriteOutcome()
    object NoReply : SettingWriteOutcome()
    data class Mismatch(val read: Int) : SettingWriteOutcome()
}
