package io.github.talvinor.contour.usb

import kotlin.jvm.internal.Ref

class DacClientStepRefTick(
    val steps: Ref.ObjectRef<Any?>,
    val classId: Byte,
) : () -> Any? {

    /**
     * Cases 0 and the default are no-ops while no steps are set, and both return Unit.
     */
    override fun invoke(): Any? =
        when (this.classId.toInt()) {
            0 -> {
                (this.steps.element as DacClient.Steps?)?.tick()
                Unit
            }
            1 -> this.steps.element as Int?
            2 -> this.steps.element as Int?
            else -> {
                (this.steps.element as DacClient.Steps?)?.tick()
                Unit
            }
        }
}
