package io.github.talvinor.contour.core

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.Trace
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo

import androidx.activity.result.ActivityResult
import androidx.concurrent.futures.AbstractResolvableFuture
import androidx.core.content.res.FontResourcesParserCompat
import androidx.core.os.BuildCompat.Api30Impl
import androidx.core.os.BundleCompat.Api33Impl
import androidx.core.provider.FontsContractCompat
import androidx.customview.poolingcontainer.PoolingContainerListenerHolder
import androidx.emoji2.text.MetadataRepo
import androidx.emoji2.text.flatbuffer.MetadataList
import androidx.lifecycle.ViewModel
import androidx.tracing.TraceApi29Impl

import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.ApoText
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.EqByEarJson
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.core.Preamp
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.UacDescriptor
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.core.devices.Recognition
import io.github.talvinor.contour.core.native_.FiioRegisters
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.core.native_.FiioSlotBackup
import io.github.talvinor.contour.core.native_.FiioSnapshot
import io.github.talvinor.contour.core.native_.ProbeReport
import io.github.talvinor.contour.core.native_.WalkPlayResetBackup
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.coreTexts
import io.github.talvinor.contour.usb.UsbLog

import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.util.concurrent.ConcurrentHashMap

import kotlin.collections.AbstractMutableList
import kotlin.coroutines.CombinedContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

abstract class UnsignedKt {
    constructor() {
        ConcurrentHashMap<Any, Any>()
    }

    constructor(i: Int)

    abstract fun createFromFontInfo(context : Context, fonts : Array<FontsContractCompat.FontInfo>) : Typeface;

    abstract fun createFromFontFamilyFilesResourceEntry(context : Context?, entry : FontResourcesParserCompat.FontFamilyFilesResourceEntry, resources : Resources?) : Typeface;

    open fun createFromFontInfoWithFallback(context : Context, fonts : List<*>) : Typeface {
            throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
    }
    abstract fun createFromResourcesFontFile(context : Context, resources : Resources, path : String) : Typeface;

    abstract fun onLoaded(repo : MetadataRepo);

    abstract fun onFailed(throwable : Throwable);

    abstract fun setAppearanceLightStatusBars(lightStatusBars : Boolean);

    abstract fun setAppearanceLightNavigationBars(lightNavigationBars : Boolean);

    open fun casValue(future : AbstractResolvableFuture< * >, expect : Any?, value : Any?) : Boolean {
        synchronized (future) {
            if (future.value === `expect`) {
                future.value = `value`;
                return true;
            }
            return false;
        }
    }

    open fun casWaiters(future : AbstractResolvableFuture< * >, expect : AbstractResolvableFuture.Waiter?, waiter : AbstractResolvableFuture.Waiter?) : Boolean {
        synchronized (future) {
            if (future.waiters === `expect`) {
                future.waiters = `waiter`;
                return true;
            }
            return false;
        }
    }

    open fun casListeners(
        future: AbstractResolvableFuture<*>,
        expect: AbstractResolvableFuture.Listener?
    ): Boolean {
        val tombstone = AbstractResolvableFuture.Listener.TOMBSTONE
        synchronized (future) {
            if (future.listeners === `expect`) {
                future.listeners = tombstone;
                return true;
            }
            return false;
        }
    }

    open fun putThread(waiter : AbstractResolvableFuture.Waiter, newValue : Thread?) {
        waiter.thread = `newValue`;
    }

    open fun putNext(waiter : AbstractResolvableFuture.Waiter, newValue : AbstractResolvableFuture.Waiter?) {
        waiter.next = `newValue`;
    }

    companion object {
        @JvmField
        var sIsTagEnabledMethod: Method? = null

        @JvmField
        var sTraceTagApp: Long = 0L

        @JvmStatic
        fun Velocity(x: Float, y: Float): Long {
            val high = x.toRawBits().toLong()
            return (y.toRawBits().toLong() and 0xffffffffL) or (high shl 32)
        }

        @JvmStatic
        fun beginSection(sectionName: String) {
            var sectionName = sectionName
            if (sectionName.length > 127) {
                sectionName = sectionName.substring(0, 127)
            }
            Trace.beginSection(sectionName)
        }

        @JvmStatic
        fun checkNotNull(value: Any?, message: String) {
            if (value == null) {
                throw NullPointerException(message)
            }
        }

        @JvmStatic
        fun copyOfRangeToIndexCheck(toIndex: Int, size: Int) {
            if (toIndex > size) {
                throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
            }
        }

        @JvmStatic
        fun createViewModel(modelClass: Class<*>): ViewModel {
            val constructor = try {
                modelClass.getDeclaredConstructor()
            } catch (e: NoSuchMethodException) {
                throw java.lang.RuntimeException("Cannot create an instance of $modelClass", e)
            }
            if (!Modifier.isPublic(constructor.modifiers)) {
                throw java.lang.RuntimeException("Cannot create an instance of $modelClass")
            }
            return try {
                constructor.newInstance() as ViewModel
            } catch (e: InstantiationException) {
                throw java.lang.RuntimeException("Cannot create an instance of $modelClass", e)
            } catch (e: IllegalAccessException) {
                throw java.lang.RuntimeException("Cannot create an instance of $modelClass", e)
            }
        }

        @JvmStatic
        fun fullSwipeArmed(offset: Float, hugeThreshold: Float, fixedThreshold: Float?): Boolean {
            return fixedThreshold != null && offset > fixedThreshold && offset > hugeThreshold
        }

        @JvmStatic
        fun get(
            connection: UsbDeviceConnection,
            report: ProbeReport,
            control: UacDescriptor.AudioControl,
            entityId: Int,
            name: String,
            selector: Int,
            channel: Int,
            bRequest: Int,
            bytes: Int,
            decode: (ByteArray, Int) -> Any?
        ) {
            val wValue = (selector shl 8) or channel
            val wIndex = (entityId shl 8) or control.interfaceNumber
            val call = "".format(entityId, channel, name)
            require(bRequest in setOf(
                1,2, 0x81,0x82,0x83,0x84)
            )
            report.tx(
                "",
                call,
                "".format(bRequest, wValue, wIndex, bytes)
            )
            try {
                val buf = ByteArray(bytes)
                // Class-specific interface request, device to host
                val n = connection.controlTransfer(161, bRequest, wValue, wIndex, buf, bytes, 500)
                when {
                    n < 0 -> report.error(call, "controlTransfer returned $n")
                    n == 0 -> report.noReply("", call)
                    else -> report.rx("", call, "${UsbLog.hex(n, buf)} = ${decode(buf, n)}")
                }
            } catch (e: Exception) {
                report.error(call, e.message ?: e.javaClass.simpleName)
            }
        }

        @JvmStatic
        fun getParcelable(key: String, bundle: Bundle): Any? {
            return if (Build.VERSION.SDK_INT >= 34) {
                Api33Impl.getParcelable(key, bundle)
            } else {
                @Suppress("DEPRECATION") val parcelable = bundle.getParcelable<Parcelable>(key)
                if (ActivityResult::class.java.isInstance(parcelable)) parcelable else null
            }
        }

        @JvmStatic
        fun getPoolingContainerListenerHolder(view: View): PoolingContainerListenerHolder {
            return (view.getTag(R.id.pooling_container_listener_holder_tag) as PoolingContainerListenerHolder?) ?: PoolingContainerListenerHolder().also {
                view.setTag(R.id.pooling_container_listener_holder_tag, it)
            }
        }

        @JvmStatic
        fun getProgressionLastElement(start: Int, end: Int, step: Int): Int {
            fun mod(a: Int, b: Int): Int {
                val mod = a % b
                return if (mod >= 0) mod else mod + b
            }

            fun progressionDistance(a: Int, b: Int, c: Int): Int = mod(mod(a, c) - mod(b, c), c)

            when {
                step > 0 -> {
                  if (start < end) return end - progressionDistance(end, start, step)
                }
                step < 0 -> {
                  if (start > end) return end + progressionDistance(start, end, -step)
                }
                else -> throw kotlin.IllegalArgumentException("Step is zero.")
            }
            return end
        }

        @JvmStatic
        fun getSavedState(key: String, bundle: Bundle): Bundle {
            val savedState = bundle.getBundle(key)
            return if (savedState == null) {
                throw IllegalArgumentException(
                    "No valid saved state was found for the key '" +
                            "$key" +
                            "'. It may be missing, null, or not of the expected type. " +
                            "This can occur if the value was saved with a different type " +
                            "or if the saved state was modified unexpectedly."
                )
            } else {
                savedState
            }
        }

        @JvmStatic
        fun isEnabled(): Boolean {
            return if (Build.VERSION.SDK_INT >= 29) {
                TraceApi29Impl.isEnabled()
            } else try {
                var sIsTagEnabledMethod = this.sIsTagEnabledMethod
                if (sIsTagEnabledMethod == null) {
                    sTraceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    sIsTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", java.lang.Long.TYPE)
                    this.sIsTagEnabledMethod = sIsTagEnabledMethod
                }
                sIsTagEnabledMethod.invoke(null, sTraceTagApp) as Boolean
            } catch (e: java.lang.Exception) {
                if (e is InvocationTargetException) {
                    val cause = e.cause
                    if (cause is RuntimeException) {
                        throw cause
                    } else {
                        throw RuntimeException(cause)
                    }
                } else {
                    Log.v("Trace", "Unable to call isTagEnabled via reflection", e)
                    false
                }
            }
        }

        @JvmStatic
        fun <T> lazy(mode: LazyThreadSafetyMode, initializer: () -> T): Lazy<T> {
            return when (mode) {
                LazyThreadSafetyMode.SYNCHRONIZED -> SynchronizedLazyImpl(initializer)
                LazyThreadSafetyMode.PUBLICATION -> SafePublicationLazyImpl(initializer)
                LazyThreadSafetyMode.NONE -> UnsafeLazyImpl(initializer)
            }
        }

        @JvmStatic
        infix fun CoroutineContext.Element.minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
            if (this.key == key) EmptyCoroutineContext else this

        @JvmStatic
        fun CoroutineContext.Element.get(key: CoroutineContext.Key<*>): CoroutineContext.Element? =
            if (this.key == key) this else null

        @JvmStatic
        fun CoroutineContext.Element.plus(context: CoroutineContext): CoroutineContext =
            if (context === EmptyCoroutineContext) this
            else context.fold<CoroutineContext>(this) { acc, element ->
                val removed = acc.minusKey(element.key)
                if (removed === EmptyCoroutineContext) element else {
                    // make sure interceptor is always last in the context (and thus is fast to get when present)
                    val interceptor = removed[ContinuationInterceptor]
                    if (interceptor == null) CombinedContext(removed, element) else {
                        val left = removed.minusKey(ContinuationInterceptor)
                        if (left === EmptyCoroutineContext) CombinedContext(element, interceptor) else
                            CombinedContext(CombinedContext(left, element), interceptor)
                    }
                }
            }

        @JvmStatic
        fun read(buffer: MappedByteBuffer): MetadataList {
            val buffer: ByteBuffer = buffer.duplicate()
            buffer.order(ByteOrder.BIG_ENDIAN)
            buffer.position(buffer.position() + 4)
            val tableCount = buffer.getShort().toInt() and 0xffff
            if (tableCount > 100) {
                throw IOException("Cannot read metadata.")
            }
            buffer.position(buffer.position() + 6)

            var metaOffset = -1L
            for (table in 0 until tableCount) {
                val tag = buffer.getInt()
                buffer.position(buffer.position() + 4)
                val offset = buffer.getInt().toLong() and 0xffffffffL
                buffer.position(buffer.position() + 4)
                // 'meta' table
                if (tag == 1835365473) {
                    metaOffset = offset
                    break
                }
            }

            if (metaOffset != -1L) {
                val skip = (metaOffset - buffer.position()).toInt()
                buffer.position(buffer.position() + skip)
                buffer.position(buffer.position() + 12)
                val dataMapCount = buffer.getInt().toLong() and 0xffffffffL
                var index = 0
                while (index < dataMapCount) {
                    val tag = buffer.getInt()
                    val dataOffset = buffer.getInt().toLong() and 0xffffffffL
                    buffer.getInt()
                    // 'Emji' or 'emji' data map
                    if (tag == 1164798569 || tag == 1701669481) {
                        buffer.position((dataOffset + metaOffset).toInt())
                        val list = MetadataList()
                        buffer.order(ByteOrder.LITTLE_ENDIAN)
                        val root = buffer.position() + buffer.getInt(buffer.position())
                        list.bb = buffer
                        list.bb_pos = root
                        list.vtable_start = root - buffer.getInt(root)
                        list.vtable_size = list.bb.getShort(list.vtable_start).toInt()
                        return list
                    }
                    index++
                }
            }
            throw IOException("Cannot read metadata.")
        }

        @JvmStatic
        fun Array<Any?>.resetRange(fromIndex: Int, toIndex: Int) {
            for (index in fromIndex until toIndex) {
                this[index] = null
            }
        }

        @JvmStatic
        fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= 35) {
                Api30Impl.`setDecorFitsSystemWindows$1`(window, decorFitsSystemWindows)
                return
            }
            if (sdk >= 30) {
                Api30Impl.setDecorFitsSystemWindows(window, decorFitsSystemWindows)
                return
            }
            val decorView = window.decorView
            val systemUiVisibility = decorView.systemUiVisibility
            // The stable, hide-navigation and fullscreen layout flags
            decorView.systemUiVisibility = if (decorFitsSystemWindows) {
                systemUiVisibility and 0x700.inv()
            } else {
                systemUiVisibility or 0x700
            }
        }

        /**
         * Sets value for [EditorInfo.initialSurroundingText] and friends.
         *
         * @param editorInfo [EditorInfo] instance to be modified.
         * @param text to be filled into [editorInfo].
         */
        @JvmStatic
        fun setInitialSurroundingText(editorInfo: EditorInfo, text: CharSequence) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Api30Impl.setInitialSurroundingSubText(editorInfo, text)
                return
            }
            if (Build.VERSION.SDK_INT >= 30) {
                Api30Impl.setInitialSurroundingSubText(editorInfo, text)
                return
            }

            val initialSelStart: Int = editorInfo.initialSelStart
            val initialSelEnd: Int = editorInfo.initialSelEnd

            // Swap {start, end} if needed.
            val selStart = if (initialSelStart > initialSelEnd) initialSelEnd else initialSelStart
            val selEnd = if (initialSelStart > initialSelEnd) initialSelStart else initialSelEnd
            val length = text.length
            if (selStart < 0 || selEnd > length) {
                // Initial text cursor position is out of range.
                setSurroundingText(editorInfo, null, 0, 0)
                return
            }
            when (editorInfo.inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                    -> {
                    // Clear TextView's surrounding text for safety.
                    setSurroundingText(editorInfo, null, 0, 0)
                    return
                }
            }
            if (length <= 2048) {
                setSurroundingText(editorInfo, text, selStart, selEnd)
                return
            }

            // At this moment, initialSelStart and initialSelEnd are believed to be sane.

            // Length of the in-selection text.
            val fullSelLength: Int = selEnd - selStart
            var selLength: Int = fullSelLength
            if (selLength > 1024) {
                // We cannot handle in-selection text.
                selLength = 0
            }

            // Length of the post-selection text.
            val remainingSpace = 2048 - selLength
            var tailLength: Int = (text.length - selEnd)
                .coerceAtMost(remainingSpace - selStart.coerceAtMost((remainingSpace * 0.8).toInt()))

            // Length of the pre-selection text.
            var headLength: Int = selStart.coerceAtMost(remainingSpace - tailLength)
            var headIndex = selStart - headLength
            if (Character.isLowSurrogate(text.get(headIndex))) {
                ++headIndex
                --headLength
            }
            if (Character.isHighSurrogate(text.get(selEnd + tailLength - 1))) {
                --tailLength
            }
            val combined: CharSequence = if (selLength == fullSelLength) {
                text
                    .subSequence(headIndex, headIndex + headLength + selLength + tailLength)
            } else {
                TextUtils.concat(
                    text.subSequence(headIndex, headIndex + headLength),
                    text.subSequence(selEnd, selEnd + tailLength))
            }
            setSurroundingText(editorInfo, combined, headLength, headLength + selLength)
        }

        @JvmStatic
        fun setSurroundingText(editorInfo: EditorInfo, surroundingText: CharSequence?, selectionHead: Int, selectionEnd: Int) {
            if (editorInfo.extras == null) {
                editorInfo.extras = Bundle()
            }
            val copy = if (surroundingText != null) SpannableStringBuilder(surroundingText) else null
            editorInfo.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", copy)
            editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionHead)
            editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionEnd)
        }

        @JvmStatic
        fun Array<*>.subarrayContentToString(
            offset: Int, length: Int, thisCollection: AbstractMutableList<*>
        ): String {
            val sb = StringBuilder(2 + length * 3)
            sb.append("[")
            for (i in 0 until length) {
                if (i > 0) {
                    sb.append(", ")
                }
                val element = this[offset + i]
                if (element === thisCollection) {
                    sb.append("(this Collection)")
                } else {
                    sb.append(element)
                }
            }
            sb.append("]")
            return sb.toString()
        }

        @JvmStatic
        fun toSize(intSize: Long): Long {
            val width = (intSize shr 32).toInt().toFloat().toRawBits().toLong()
            return ((intSize and 0xffffffffL).toInt().toFloat().toRawBits().toLong() and 0xffffffffL) or (width shl 32)
        }

        @JvmStatic
        fun traceValue(sectionName: String, value: Long) {
            if (Build.VERSION.SDK_INT >= 29) {
                Trace.setCounter(sectionName, value)
            }
        }

        @JvmStatic
        fun ulongToDouble(x: Long): Double = (x ushr 11).toDouble() * 2048.0 + (x and 0x7ffL).toDouble()
    }
}
