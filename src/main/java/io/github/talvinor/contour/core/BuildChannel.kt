package io.github.talvinor.contour.core

/** The build's channel; PERF turns on every [Proven.on] flag. */
enum class BuildChannel { RELEASE, PERF }
