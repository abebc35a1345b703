package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.core.native_.NativeSession

/** Writes one DAC setting of the session's target. */
class WriteSettingAction(
    private val session: NativeSession,
    private val settingId: String,
    private val settingIndex: Int,
    private val listener: (String) -> Unit,
) : () -> Any? {
    /**
     * Looks up the setting by id in the target's settings and writes the value.
     *
     * @throws IllegalArgumentException if the target has no setting with that id.
     */
    override fun invoke(): Any? {
        val codec = session.codec()
        val target = session.target
        // The first setting with a matching id is used; any later duplicates are ignored.
        val setting = target.settings.firstOrNull { it.id == settingId }
            ?: throw IllegalArgumentException("$settingId is not in the ${target.caps.name} list")
        return session.writeOne(codec, setting, settingIndex, listener)
    }
}
