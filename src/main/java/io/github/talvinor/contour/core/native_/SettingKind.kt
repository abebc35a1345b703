package io.github.talvinor.contour.core.native_

/** How a setting renders and validates: two options, a list of options, a level, or a balance around 0. */
enum class SettingKind { TOGGLE, CHOICE, LEVEL, BALANCE }
