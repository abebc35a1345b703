/*
 * Binds a callback to a stored Boolean so it can run with no arguments. Any classId other than 0
 * negates the value.
 */
package io.github.talvinor.contour.ui

// Variant 0 passes the captured value on; variant 1 passes its negation.
class BoundFlagCallback(
  private val onChange: (Boolean) -> Unit,
  private val value: Boolean,
  private val classId: Byte
) : () -> Unit {
  override fun invoke() {
    when (classId.toInt()) {
      0 -> onChange(value)
      else -> onChange(!value)
    }
  }
}
