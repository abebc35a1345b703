package io.github.talvinor.contour.core.native_

/** One setting as read from the DAC: its id, value and, when the DAC names it, the value's text. */
data class SettingReading(val id: String, val value: Int?, val valueText: String?)
