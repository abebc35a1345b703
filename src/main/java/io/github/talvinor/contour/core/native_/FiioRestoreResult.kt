package io.github.talvinor.contour.core.native_

/** What writing the copy back after a factory reset did, line by line; [ok] when all of it read back. */
class FiioRestoreResult(val lines: List<String>, val ok: Boolean)
