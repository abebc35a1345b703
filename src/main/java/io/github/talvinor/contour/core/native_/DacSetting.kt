package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.Proven

/**
 * A DAC-maintained setting: how it renders, how it is read back and, if at
 * all, how it is written.
 */
data class DacSetting(
    val id: String,
    val label: String,
    val kind: SettingKind,
    val evidence: EvidenceRank,
    val options: List<String> = emptyList(),
    val shortOptions: List<String> = emptyList(),
    val min: Int = 0,
    val max: Int = 0,
    val step: Int = 1,
    val unit: String = "",
    val group: Int = 0,
    val section: String? = null,
    val readCommand: Int? = null,
    val read: SettingRead?,
    /**Null = not writable. */
    val writeCommand: Int? = null,
    /**Gates [writeEnabled] through [Proven.on]. */
    val writeVerified: Boolean = false,
    /**Extra maxima for [DacWrite.hardMax]; null = flat max. */
    val maxRule: MaxRule? = null,
    val scale: Int = 1,
    /**Renders a value for display. */
    val valueText: ((Any?) -> String?)? = { it.toString() },
) {
    // Bad table entries fail at construction. A blank id or label, or any read or write command
    // outside 0..0xFF or equal to 0x21, throws IllegalArgumentException.
    init {
        require(id.isNotBlank() && label.isNotBlank())
        read?.let {
            if (it is SettingRead.FiioGet) {
                // 0x21 is RESET_TO_FACTORY and must never go out as a read.
                val c = it.command
                require(c in 0..0xFF && c != 0x21) {
                    "$id: bad read command"
                }
            }
        }
        writeCommand?.let { w ->
            require(w in 0..0xFF && w != 0x21) {
                "$id: 0x21 is RESET_TO_FACTORY"
            }
        }
        // TOGGLE needs exactly two options, and CHOICE needs 2 to 8, with shortOptions either empty
        // or one per option. LEVEL needs step > 0, min < max and scale >= 1. BALANCE checks only
        // step and max, because checkValue bounds it by -max..max.
        when (kind) {
            SettingKind.TOGGLE -> require(options.size == 2)
            SettingKind.CHOICE -> require(options.size in 2..8 && (shortOptions.isEmpty() || shortOptions.size == options.size))
            SettingKind.LEVEL -> require(step > 0 && min < max && scale >= 1)
            SettingKind.BALANCE -> require(step > 0 && max > 0)
        }
    }

    /** The tables' form: a template read by a FiiO GET; null options are none. */
    constructor(
        id: String, label: String, kind: SettingKind, evidence: EvidenceRank, options: List<String>?,
        shortOptions: List<String>?, min: Int, max: Int, group: Int, section: String?, read: SettingRead?,
        writeCommand: Int?, writeVerified: Boolean, maxRule: MaxRule?,
    ) : this(
        id, label, kind, evidence, options ?: emptyList(), shortOptions ?: emptyList(), min, max, group = group,
        section = section, read = read, writeCommand = writeCommand, writeVerified = writeVerified, maxRule = maxRule,
    )

    /**Writable: has a write command that is not read-only, and the write is
     * proven. */
    val writeEnabled: Boolean
        get() = writeCommand?.let { it !in DacWrite.READ_ONLY } == true && Proven.on(writeVerified)

    /**Per-setting maxima feeding [DacWrite.hardMax]. */
    data class MaxRule(val maxima: List<Int>)
}
