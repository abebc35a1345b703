/*
 * Wraps one untyped delegate object and exposes several unrelated operations over it, each casting
 * the delegate to the type it needs. The delegate may be a suspend block run as a Flow, a
 * WalkPlayPort device for guarded HID sends, requests and pauses, a View for showing or hiding the
 * soft keyboard, or a ProfileInstallReceiver for profile-install results. Callers must construct
 * the object with a delegate matching the methods they call, since a mismatched type fails at the
 * cast.
 */
package androidx.lifecycle

import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.usb.HidTransport
import io.github.talvinor.contour.usb.WalkPlayPort
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.SafeCollector

open class WeakReference: ProfileInstaller.DiagnosticsCallback, Flow<Any?> {
    // The tag selects which backing container is created.
    constructor(byte: Byte) {
      // Any tag other than 7 or 13 falls through to the list container.
      when (byte) {
        7.toByte() -> {
          this.delegate = AtomicReference<Any?>(null)
        }
        13.toByte() -> {
          this.delegate = ConcurrentHashMap<Any, Any>(16)
        }

        else -> {
          this.delegate = CopyOnWriteArrayList<Any>()
          HashMap<Any, Any>()
        }
      }
    }

    constructor(delegate: Any?) {
        this.delegate = delegate
    }

    constructor()

    /**
     * Shared by every method and cast on each use, so a wrong type surfaces as a
     * ClassCastException only when a method runs.
     */
    @JvmField
    var delegate: Any? = null

    companion object {
        /**
         * A null exception message yields false, because the safe call makes the comparison
         * against true fail.
         */
        @JvmStatic
        fun isReplyTimeout(e: IOException): Boolean = e.message?.startsWith("Native request timed out") == true
    }

    public override suspend fun collect(collector: FlowCollector<Any?>) {
        // The SafeCollector checks that emissions stay in the collecting coroutine's context.
        val safeCollector = SafeCollector(collector, currentCoroutineContext())
        try {
            (delegate as (suspend FlowCollector<Any?>.() -> Unit)).invoke(safeCollector)
        } finally {
            // Runs in finally so the intercepted continuation is released even when the block
            // throws or is cancelled.
            safeCollector.releaseIntercepted()
        }
    }

    fun guarded(action: () -> Any?): Any? {
        val dev = delegate as WalkPlayPort
        // Guard checks wrap the action on both sides, and if the action throws, the second check
        // is skipped.
        dev.guard()
        val result = action()
        dev.guard()
        return result
    }

    fun hide() {
        (delegate as android.view.View?)?.let { view ->
            val imm = view.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)
                as android.view.inputmethod.InputMethodManager
            // A null delegate makes hiding a no-op.
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    public override fun onDiagnosticReceived(code: Int, data: Any?) {
        // The same message is logged whatever the diagnostic code or data.
        android.util.Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    public override fun onResultReceived(resultCode: Int, data: Any?) {
        val str: String
        if (resultCode == 1) {
            str = "RESULT_INSTALL_SUCCESS"
        } else if (resultCode == 2) {
            str = "RESULT_ALREADY_INSTALLED"
        } else if (resultCode == 3) {
            str = "RESULT_UNSUPPORTED_ART_VERSION"
        } else if (resultCode == 4) {
            str = "RESULT_NOT_WRITABLE"
        } else if (resultCode == 5) {
            str = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
        } else if (resultCode == 6) {
            str = "RESULT_BASELINE_PROFILE_NOT_FOUND"
        } else if (resultCode == 7) {
            str = "RESULT_IO_EXCEPTION"
        } else if (resultCode == 8) {
            str = "RESULT_PARSE_EXCEPTION"
        } else if (resultCode == 10) {
            str = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
        } else {
            // Codes without a name here, such as 9 or 12, produce an empty message.
            str = if (resultCode != 11) "" else "RESULT_DELETE_SKIP_FILE_SUCCESS"
        }
        // Codes 6, 7 and 8 are failures, so they are logged as errors with the data passed as the
        // Throwable.
        if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
            android.util.Log.d("ProfileInstaller", str)
        } else {
            android.util.Log.e("ProfileInstaller", str, data as Throwable?)
        }
        (delegate as ProfileInstallReceiver).setResultCode(resultCode)
    }

    fun pause(waitMs: Long) {
        val dev = delegate as WalkPlayPort
        // A zero or negative wait returns at once, without guard checks or a timestamp update.
        if (waitMs <= 0) return
        dev.guard()
        val transport: HidTransport = dev.t
        // The session is checked before and after sleeping so a session lost during the wait is
        // reported.
        transport.checkSession()
        Thread.sleep(waitMs)
        transport.checkSession()
        // Uses elapsedRealtime, which keeps counting through deep sleep, so later timing against
        // this mark stays monotonic.
        dev.lastSendEndMs = android.os.SystemClock.elapsedRealtime()
        dev.guard()
    }

    fun request(payload: ByteArray, isReply: (ByteArray) -> Boolean): ByteArray {
        val dev = delegate as WalkPlayPort
        dev.guard()
        val reply = dev.request(WalkPlay.REPORT_ID, payload, isReply)
        // The reply is checked again with the same predicate, so a reply that fails it becomes an
        // IOException rather than a return value.
        if (!isReply(reply)) {
            throw IOException("Uncorrelated native reply")
        }
        dev.guard()
        return reply
    }

    fun send(payload: ByteArray) {
        val dev = delegate as WalkPlayPort
        dev.guard()
        dev.send(WalkPlay.REPORT_ID, payload)
        dev.guard()
    }

    fun show() {
        (delegate as android.view.View?)?.let { view ->
            val focusable = if (view.isInEditMode || view.onCheckIsTextEditor()) {
                view.requestFocus()
                view
            } else view.rootView.findFocus()
            val target = focusable
                ?: view.rootView.findViewById<android.view.View>(android.R.id.content)
            if (target != null && target.hasWindowFocus()) {
                // Posting delays the request until after the current message, once focus changes
                // have been applied.
                target.post {
                    val imm = target.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)
                        as android.view.inputmethod.InputMethodManager
                    imm.showSoftInput(target, 0)
                }
            }
        }
    }
  }
