package io.github.talvinor.contour.usb

class DacClientPatternAction(
    val regex: Regex,
    val classId: Byte,
) : () -> Any? {

    /**
     * Cases 0 and the default are no-ops when the pattern is null, and both return Unit.
     */
    override fun invoke(): Any? =
        when (this.classId.toInt()) {
            0 -> {
                (this.regex.nativePattern as DacClient.Steps?)?.tick()
                Unit
            }
            1 -> this.regex.nativePattern as Int?
            2 -> this.regex.nativePattern as Int?
            else -> {
                (this.regex.nativePattern as DacClient.Steps?)?.tick()
                Unit
            }
        }
}
