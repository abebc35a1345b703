/*
 * Collects a set of abstract callbacks (building a Typeface from font data, reporting emoji
 * metadata load success or failure, and setting light status or navigation bars) together with a
 * companion of static helpers. The helpers cover tracing through android.os.Trace, packing float
 * pairs into a Long, reflective ViewModel construction, Bundle lookups, progression end math and
 * window layout flags. isEnabled shares two companion fields, a cached reflected Method and a
 * trace tag, which it fills on its first pre-29 call. setInitialSurroundingText trims text for
 * platforms below 30 and passes the result to setSurroundingText, which stores it in EditorInfo
 * extras under three fixed keys.
 */
package io.github.talvinor.contour.core

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.Trace
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.Log
import android.view.Window
import android.view.inputmethod.EditorInfo

import androidx.activity.result.ActivityResult
import androidx.core.content.res.FontResourcesParserCompat
import androidx.core.os.BundleCompat
import androidx.core.provider.FontsContractCompat
import androidx.core.view.WindowCompat
import androidx.emoji2.text.MetadataRepo
import androidx.lifecycle.ViewModel


import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

import kotlin.collections.AbstractMutableList
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

abstract class UnsignedKt {
    constructor() {
        ConcurrentHashMap<Any, Any>()
    }

    constructor(i: Int)

    abstract fun createFromFontInfo(context : Context, fonts : Array<FontsContractCompat.FontInfo>) : Typeface;

    abstract fun createFromFontFamilyFilesResourceEntry(context : Context?, entry : FontResourcesParserCompat.FontFamilyFilesResourceEntry, resources : Resources?) : Typeface;

    /**
     * Subclasses that do not override this fail on every call with IllegalStateException.
     */
    open fun createFromFontInfoWithFallback(context : Context, fonts : List<*>) : Typeface {
            throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
    }
    abstract fun createFromResourcesFontFile(context : Context, resources : Resources, path : String) : Typeface;

    abstract fun onLoaded(repo : MetadataRepo);

    abstract fun onFailed(throwable : Throwable);

    abstract fun setAppearanceLightStatusBars(lightStatusBars : Boolean);

    abstract fun setAppearanceLightNavigationBars(lightNavigationBars : Boolean);

    companion object {
        /**
         * Reflected Trace.isTagEnabled(long), null until isEnabled first resolves it on a pre-29
         * device.
         */
        @JvmField
        var sIsTagEnabledMethod: Method? = null

        /**
         * Reflected value of Trace.TRACE_TAG_APP, 0 until isEnabled caches it alongside the
         * method.
         */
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
            // Trace section names are limited to 127 UTF-16 units, so longer names are cut rather
            // than passed through.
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
        fun getParcelable(key: String, bundle: Bundle): Any? {
            // From API 34 the typed BundleCompat lookup is used; below it the value is fetched
            // untyped, and anything that is not an ActivityResult becomes null.
            return if (Build.VERSION.SDK_INT >= 34) {
                BundleCompat.getParcelable(bundle, key, ActivityResult::class.java)
            } else {
                @Suppress("DEPRECATION") val parcelable = bundle.getParcelable<Parcelable>(key)
                if (ActivityResult::class.java.isInstance(parcelable)) parcelable else null
            }
        }

        @JvmStatic
        fun getProgressionLastElement(start: Int, end: Int, step: Int): Int {
            // Floored modulo that stays in [0, b) for positive b, e.g. mod(-1, 3) = 2.
            fun mod(a: Int, b: Int): Int {
                val mod = a % b
                return if (mod >= 0) mod else mod + b
            }

            // Reduces both operands before subtracting so that a - b cannot overflow on extreme
            // Ints.
            fun progressionDistance(a: Int, b: Int, c: Int): Int = mod(mod(a, c) - mod(b, c), c)

            when {
                step > 0 -> {
                  if (start < end) return end - progressionDistance(end, start, step)
                }
                step < 0 -> {
                  // Negative step, e.g. start 10, end 0, step -3: distance(10, 0, 3) = 1, so the
                  // result is 1, the last of 10, 7, 4, 1.
                  if (start > end) return end + progressionDistance(start, end, -step)
                }
                else -> throw kotlin.IllegalArgumentException("Step is zero.")
            }
            // A progression that runs the wrong way for its step is empty, and end is returned
            // unchanged.
            return end
        }

        @JvmStatic
        fun getSavedState(key: String, bundle: Bundle): Bundle {
            // getBundle returns null both when the key is absent and when it maps to a value that
            // is not a Bundle, and both cases throw.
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
            // API 29 has public Trace.isEnabled; older releases call the hidden isTagEnabled with
            // TRACE_TAG_APP by reflection and cache both after the first successful lookup.
            return if (Build.VERSION.SDK_INT >= 29) {
                Trace.isEnabled()
            } else try {
                var sIsTagEnabledMethod = this.sIsTagEnabledMethod
                if (sIsTagEnabledMethod == null) {
                    // If getField succeeds but getMethod fails, the method field stays null, so
                    // the next call repeats both lookups.
                    sTraceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    sIsTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", java.lang.Long.TYPE)
                    this.sIsTagEnabledMethod = sIsTagEnabledMethod
                }
                sIsTagEnabledMethod.invoke(null, sTraceTagApp) as Boolean
            } catch (e: java.lang.Exception) {
                // A failure inside isTagEnabled is unwrapped, with a RuntimeException cause
                // rethrown as is and any other cause wrapped; a failed lookup is logged and
                // reported as tracing off.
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
            // Forwards directly to kotlin.lazy with the given synchronization mode.
            return kotlin.lazy(mode, initializer)
        }

        /**
         * A single element acts as a one-entry context, so removing its own key leaves
         * EmptyCoroutineContext and any other key leaves it unchanged.
         */
        @JvmStatic
        infix fun CoroutineContext.Element.minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
            if (this.key == key) EmptyCoroutineContext else this

        @JvmStatic
        fun CoroutineContext.Element.get(key: CoroutineContext.Key<*>): CoroutineContext.Element? =
            if (this.key == key) this else null

        @JvmStatic
        fun Array<Any?>.resetRange(fromIndex: Int, toIndex: Int) {
            for (index in fromIndex until toIndex) {
                this[index] = null
            }
        }

        @JvmStatic
        fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
            val sdk = Build.VERSION.SDK_INT
            // Both branches from API 30 upward delegate to WindowCompat; below 30 the three flag
            // bits named below are cleared or set, and all other visibility bits are kept.
            if (sdk >= 35) {
                WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows)
                return
            }
            if (sdk >= 30) {
                WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows)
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
            // Both checks match API 30 and up, where the platform call stores the text; below 30
            // the text is trimmed and written into extras through setSurroundingText.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                editorInfo.setInitialSurroundingSubText(text, 0)
                return
            }
            if (Build.VERSION.SDK_INT >= 30) {
                editorInfo.setInitialSurroundingSubText(text, 0)
                return
            }

            val initialSelStart: Int = editorInfo.initialSelStart
            val initialSelEnd: Int = editorInfo.initialSelEnd

            // Swap {start, end} if needed.
            val selStart = if (initialSelStart > initialSelEnd) initialSelEnd else initialSelStart
            val selEnd = if (initialSelStart > initialSelEnd) initialSelStart else initialSelEnd
            val length = text.length
            // Any selection outside the text, after normalizing the order of start and end, is
            // stored as no surrounding text.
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
            // Text of up to 2048 chars is stored whole with the original selection offsets.
            if (length <= 2048) {
                setSurroundingText(editorInfo, text, selStart, selEnd)
                return
            }

            // At this moment, initialSelStart and initialSelEnd are believed to be sane.

            // Length of the in-selection text.
            val fullSelLength: Int = selEnd - selStart
            var selLength: Int = fullSelLength
            // A selection longer than 1024 chars is dropped, and only the text around it is kept.
            if (selLength > 1024) {
                // We cannot handle in-selection text.
                selLength = 0
            }

            // Length of the post-selection text.
            val remainingSpace = 2048 - selLength
            // Example: length 5000, selection 3000..3010 gives selLength 10 and remainingSpace
            // 2038; the head may use at most 1630 (80%), so tail = min(1990, 408) = 408 and head =
            // min(3000, 1630) = 1630, for 2048 chars in total.
            var tailLength: Int = (text.length - selEnd)
                .coerceAtMost(remainingSpace - selStart.coerceAtMost((remainingSpace * 0.8).toInt()))

            // Length of the pre-selection text.
            var headLength: Int = selStart.coerceAtMost(remainingSpace - tailLength)
            var headIndex = selStart - headLength
            // Moves the start forward if it would fall on the second half of a surrogate pair, and
            // the next check shortens the tail if it would end on the first half.
            if (Character.isLowSurrogate(text.get(headIndex))) {
                ++headIndex
                --headLength
            }
            if (Character.isHighSurrogate(text.get(selEnd + tailLength - 1))) {
                --tailLength
            }
            // With the selection kept, one contiguous slice is taken; otherwise the head and tail
            // are joined and the selection collapses to an empty range at headLength.
            val combined: CharSequence = if (selLength == fullSelLength) {
                text
                    .subSequence(headIndex, headIndex + headLength + selLength + tailLength)
            } else {
                TextUtils.concat(
                    text.subSequence(headIndex, headIndex + headLength),
                    text.subSequence(selEnd, selEnd + tailLength))
            }
            // The offsets are relative to combined, not to the original text.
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
            // Counters are written only on API 29 and up; older releases ignore the call.
            if (Build.VERSION.SDK_INT >= 29) {
                Trace.setCounter(sectionName, value)
            }
        }

        @JvmStatic
        fun ulongToDouble(x: Long): Double = (x ushr 11).toDouble() * 2048.0 + (x and 0x7ffL).toDouble()
    }
}
