/*
 * Calls tick on the held Steps each time it is invoked and returns Unit.
 */
package io.github.talvinor.contour.usb

class DacClientStepTick(
    val steps: DacClient.Steps,
    val classId: Byte,
) : () -> Any? {

    override fun invoke(): Any? {
        this.steps.tick()
        return Unit
    }
}
