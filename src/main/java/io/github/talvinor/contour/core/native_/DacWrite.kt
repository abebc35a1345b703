package io.github.talvinor.contour.core.native_

/**
 * Safety constants and the write-admission checkers.
 *
 * They act ONLY on a setting already admitted as a control ([DacSetting]),
 * never on free-form input.
 */
object DacWrite {
    // The never-send list is ProbePlan.FIIO_FORBIDDEN itself.
    val NEVER_SEND: Set<Int> = ProbePlan.FIIO_FORBIDDEN

    /** 0x20 is read-only: switching it re-enumerates the DAC. */
    val READ_ONLY: Set<Int> = setOf(0x20)

    /** Verify one setting's command is a known-safe write for [config]
     * before we ever emit a raw command; return the command on success.
     * A read-only command is refused; an id/command the [config] does not
     * list is refused. */
    fun checkSetting(config: FiioConfig, setting: DacSetting): Int {
        // A missing write command throws IllegalStateException here, while every later check
        // throws IllegalArgumentException.
        val cmd = setting.writeCommand
            ?: error("${setting.label}${" has no write command"}")
        require(cmd in 0x00..0xFF) { "${setting.label}: bad command $cmd" }
        require(cmd !in NEVER_SEND) { "0x" + "%02x".format(cmd) + " is on the never-send list" }
        require(cmd !in READ_ONLY) {
            "${setting.label} (0x" + "%02x".format(cmd) +
                ") is read-only: switching it re-enumerates the DAC"
        }
        // Both id and command must match one entry of the config, so a setting whose command
        // differs from its listed entry is refused even when its id is listed.
        require(config.settings.any { it.id == setting.id && it.writeCommand == cmd }) {
            "${setting.label} (0x" + "%02x".format(cmd) + ") is not in the ${config.productName} list"
        }
        return cmd
    }

    /** Check [value] against the setting's options or range. The range
     * ceiling comes from [hardMax]. */
    fun checkValue(setting: DacSetting, value: Int) {
        require(
            when (setting.kind) {
                // Options are written by index, so three options admit 0..2.
                SettingKind.TOGGLE, SettingKind.CHOICE -> value in setting.options.indices
                SettingKind.LEVEL -> value in setting.min..hardMax(setting)
                // The range is symmetric around zero: max 12 admits -12..12.
                SettingKind.BALANCE -> value in -setting.max..setting.max
            },
        ) {
            "${setting.label}: $value is ${when (setting.kind) {
                SettingKind.TOGGLE, SettingKind.CHOICE -> "not an option (0.." + (setting.options.size - 1) + ")"
                SettingKind.LEVEL -> "outside ${setting.min}..${hardMax(setting)}"
                SettingKind.BALANCE -> "outside -${setting.max}..${setting.max}"
            }}"
        }
    }

    /** The larger of the flat max and the highest [DacSetting.MaxRule] maximum. */
    fun hardMax(setting: DacSetting): Int {
        val flat = setting.max
        // maxOrNull gives null for an empty list, which falls back to flat. A rule can only raise
        // the ceiling: max 100 with maxima [90, 120] gives 120, and with [90] gives 100.
        val byRule = setting.maxRule?.maxima?.maxOrNull() ?: flat
        return maxOf(flat, byRule)
    }
}
