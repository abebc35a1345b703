package io.github.talvinor.contour.usb

import kotlin.jvm.internal.Ref

class DacClientPatternAction(
    val regex: Ref.ObjectRef<Any?>,
    val classId: Byte,
) : () -> Any? {

    /**
     * Cases 0 and the default are no-ops when the pattern is null, and both return Unit.
     */
    override fun invoke(): Any? =
        when (this.classId.toInt()) {
            0 -> {
                (this.regex.element as DacClient.Steps?)?.tick()
                Unit
            }
            1 -> this.regex.element as Int?
            2 -> this.regex.element as Int?
            else -> {
                (this.regex.element as DacClient.Steps?)?.tick()
                Unit
            }
        }
}
