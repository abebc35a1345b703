/*
 * Runs one suspend task chosen by classId, reading its inputs from the untyped constructor fields
 * by casting each to the type that branch needs, so one field holds a different kind of value per
 * branch and a wrong type fails at its cast. Results are Unit, a Boolean, or whatever the load
 * helpers return.
 */
package io.github.talvinor.contour.ui

import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

import io.github.talvinor.contour.core.fit
import io.github.talvinor.contour.core.parseImportedEq
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.model.fromText
import io.github.talvinor.contour.model.fromUri
import io.github.talvinor.contour.ui.sheets.Sheet

import kotlinx.coroutines.CoroutineScope

class ContourAppCoroutine(
    private val classId: Byte,
    private val incoming: Any? = null,
    private val context: Any? = null,
    private val prefs: Any? = null,
    private val playBetaDelegate: Any? = null,
) {

    suspend operator fun invoke(scope: CoroutineScope): Any? {
        return when (classId.toInt()) {
            0 -> {
                val state = playBetaDelegate as MutableState<Any?>
                // Only a still-null flag is set to false, so a value already stored is kept across
                // later runs.
                if (state.value == null) {
                    if (incoming == null) {
                        val context = context as Context
                        System.currentTimeMillis()
                        if (!context.packageName.endsWith(".perf")) {
                            context.applicationInfo.flags
                        }
                    }
                    state.value = false
                }
                Unit
            }
            // Mode "wt" opens the document for writing and truncates it, so shorter text leaves no
            // old bytes behind.
            2 -> {
                val context = context as ContentResolver
                val prefs = prefs as Uri
                val json = playBetaDelegate as String
                // true when the text was written and the stream closed without error
                runCatching { context.openOutputStream(prefs, "wt")!!.use { out -> out.write(json.toByteArray(Charsets.UTF_8)) } }.isSuccess
            }
            3 -> {
                // A non-null incoming string is parsed as a Uri and read through the resolver;
                // otherwise prefs and playBetaDelegate are passed to fromText.
                val uriText = incoming as String?
                if (uriText != null) fromUri(context as ContentResolver, Uri.parse(uriText))
                else fromText(prefs as String, playBetaDelegate as String)
            }
            4 -> {
                // A null sheet does nothing; otherwise leaveAb gets a lambda that stores the sheet
                // into the state, and then the prefs callback runs.
                val incoming = incoming as Sheet?
                if (incoming != null) {
                    val context = context as Sender
                    val state = playBetaDelegate as MutableState<Any?>
                    context.leaveAb { state.value = incoming }
                    (prefs as () -> Unit).invoke()
                }
                Unit
            }
            else -> {
                val context = context as Context
                val manager = context.getSystemService("clipboard") as ClipboardManager
                // Any exception while reading the clipboard, or a clip with no items, leaves raw
                // null.
                val raw = runCatching {
                    manager.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
                }.getOrNull()
                // When parseImportedEq returns null the state is cleared to null; otherwise the
                // parsed result is fitted to the model's protocol before being stored.
                val pending = parseImportedEq(raw)?.let { fit(it, (prefs as AppModel).protocol) }
                (playBetaDelegate as MutableState<Any?>).value = pending
                Unit
            }
        }
    }
}
