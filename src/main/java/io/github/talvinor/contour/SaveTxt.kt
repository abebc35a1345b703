package io.github.talvinor.contour

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.widget.Toast

import androidx.compose.runtime.snapshotFlow

import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.core.ApoText
import io.github.talvinor.contour.core.native_.WriteTestResult
import io.github.talvinor.contour.usb.DeviceController

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * The SAVE TXT write path: export the profile as one APO-config
 * text to a user-chosen document. The text comes from
 * ApoText.formatProfile; here only the line endings are translated
 * LF -> CRLF. If there is nothing to write or the write fails, the
 * document is cleaned up again. Both outcomes are reported.
 */
suspend fun MainActivity.finishSaveTxt(id: String?, app: Context, resolver: ContentResolver, uri: Uri) {
    // Wait until the model can be read.
    snapshotFlow { modelReady }.first { it }
    val text = id?.let { model.byId(it) }?.let { profile ->
        runCatching { ApoText.formatProfile(profile).replace("\n", "\r\n") }.getOrNull()
    }
    val ok = text != null && withContext(Dispatchers.IO) {
        runCatching {
            // A null stream counts as failure. The "wt" mode truncates, so older, longer content
            // does not remain.
            resolver.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray(Charsets.UTF_8)) } != null
        }.getOrDefault(false)
    }
    // Any failure, including nothing to write, removes the document; a failed delete is ignored so
    // the toast still shows.
    if (!ok) withContext(Dispatchers.IO) { runCatching { DocumentsContract.deleteDocument(resolver, uri) } }
    Toast.makeText(app, app.getString(if (ok) R.string.save_txt_saved else R.string.save_txt_failed), Toast.LENGTH_SHORT)
        .show()
}

/**
 * Runs a write test on the attached DAC once the controller is idle
 * (waiting at most 400 x 25 ms). The result line is stored upper-cased
 * in writeTestLine and the settings are read back; every other outcome
 * is reported through [note].
 */
suspend fun DeviceController.writeTest(key: String, value: String, target: Int, note: (String) -> Unit) {
    val handle = findDac() ?: return note("WRITETEST $key no DAC attached")
    if (!manager.hasPermission(handle.usb)) return note("WRITETEST $key no USB permission for the DAC")
    for (i in 0 until 400) if (!busy && !scanning && !following && !connecting && !openPending) break else delay(25)
    // Checked again because the loop also ends after 400 tries, about 10 s, without the controller
    // ever going idle.
    if (busy || scanning || following || connecting || openPending) return note("WRITETEST $key busy: Contour is still working on the DAC")
    busy = true
    try {
        val result: WriteTestResult = client.withDevice(handle, client.writeTest(handle, value, target, note))
        writeTestLine = result.line().uppercase(Locale.ROOT)
    } catch (e: IllegalArgumentException) {
        note("WRITETEST $key refused: ${e.message}")
        return
    } catch (e: CancellationException) {
        // Rethrown before the generic catch so cancelling the coroutine is not reported as a
        // failed test.
        throw e
    } catch (e: Exception) {
        note("WRITETEST $key failed ${e.message}")
        return
    } finally {
        // Cleared on every path, including the early returns in the catch blocks.
        busy = false
    }
    // Reached only after a successful test.
    readSettings()
}
