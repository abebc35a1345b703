package io.github.talvinor.contour.ui

/** Passes a fixed flag to [applyFlag]; which flag depends on [closeFor]. */
class ContourAppFlagCallback(
    private val applyFlag: (Boolean) -> Unit,
    private val closeFor: Byte,
) : () -> Unit {
    override fun invoke() {
        // Only 0, 1 and 3 pass false; 2 and every other value pass true.
        when (closeFor.toInt()) {
            2 -> applyFlag(true)
            0, 1, 3 -> applyFlag(false)
            else -> applyFlag(true)
        }
    }
}
