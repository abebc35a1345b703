package io.github.talvinor.contour

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import io.github.talvinor.contour.core.devices.UsbIdentity
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.load
import io.github.talvinor.contour.stubs.StandInConnection
import io.github.talvinor.contour.stubs.StandInDac
import io.github.talvinor.contour.stubs.StandInUsb
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.fail
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** Runs the main looper in 50 ms steps of Robolectric time until [value] gives something, for at most [seconds] of real time. */
fun <T> awaitOnMain(seconds: Int = 60, value: () -> T?): T {
    val end = System.nanoTime() + seconds * 1_000_000_000L
    while (System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        value()?.let { return it }
        Thread.sleep(5)
    }
    fail("timed out")
    throw AssertionError()
}

/** Sends the USB [action] broadcast for [device] to the app and lets the main looper handle it. */
fun broadcastUsb(context: Context, action: String, device: UsbDevice) {
    context.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device).setPackage(context.packageName))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Plugs [device] in with USB permission granted, as Android announces it. */
fun attachUsb(context: Context, device: UsbDevice) {
    shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
    broadcastUsb(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, device)
}

/** Makes [dac] the stand-in behind the USB connection and plugs in the device of [identity] for it. */
fun <T : StandInDac> attachDac(context: Context, dac: T, identity: UsbIdentity): T {
    StandInConnection.dac = dac
    attachUsb(context, StandInUsb.device(identity))
    return dac
}

/** Runs [block] on a model of the app's files, loaded, and waits for every write it started. */
fun withLoadedModel(context: Context, block: suspend CoroutineScope.(AppModel) -> Unit) = runBlocking {
    val model = AppModel(context, AppModel.Names("From the DAC") { "Profile $it" }, this)
    model.load()
    block(model)
    coroutineContext[Job]!!.children.forEach { it.join() }
}

/** Puts the device in touch mode, as a phone is when the app starts, before the app's window gets focus. */
fun inTouchMode() = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
            base.evaluate()
        }
    }
}
