/*
 * Names every thread it creates contour-usb and runs the given task.
 */
package io.github.talvinor.contour.usb

import java.util.concurrent.ThreadFactory

class UsbThreadFactory : ThreadFactory {
    override fun newThread(r: Runnable): Thread = Thread(r, "contour-usb")
}
