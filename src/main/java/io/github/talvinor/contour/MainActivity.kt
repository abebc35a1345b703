package io.github.talvinor.contour

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.IntentCompat
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.lifecycleScope
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.AppModelAction
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Incoming
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.model.load
import io.github.talvinor.contour.ui.ContourAppCoroutine
import io.github.talvinor.contour.ui.sheets.Sheet
import io.github.talvinor.contour.usb.DeviceController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The one activity: builds the model, the DAC controller and the sender, loads the library and shows the app. */
class MainActivity : ComponentActivity() {
    lateinit var model: AppModel
    lateinit var device: DeviceController
    lateinit var sender: Sender
    lateinit var editor: DacEditor

    /** The page to open first: 0 Tune, 1 Library, 2 DAC. */
    var initialPage = 1

    /** A sheet to open on start; the app clears it once taken. */
    var sheetRequest by mutableStateOf<Sheet?>(null)

    /** An EQ handed to the app by the intent that started it, waiting for the user. */
    var incoming by mutableStateOf<Incoming?>(null)

    /** Whether the intent that started the app hands it an EQ, read before [incoming] is. */
    var opensWithEq = false

    /** The theme when forced by review extras; null follows the system. */
    var forcedDark by mutableStateOf<Boolean?>(null)

    /** A screen emulated for review screenshots: width in dp and font scale. */
    var emulate by mutableStateOf<Pair<Int, Number>?>(null)

    val modelReady: Boolean get() = !model.loading

    private var saveTxtId: String? = null
    private val saveTxt = registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        val id = saveTxtId
        if (uri != null) persistenceScope.launch { finishSaveTxt(id, applicationContext, contentResolver, uri) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val name = MainActivityContextLambda(this, 0)
        model = AppModel(
            applicationContext,
            AppModel.Names(getString(R.string.profile_from_dac_subtitle)) { name(it) as String },
            persistenceScope,
        )
        device = DeviceController(applicationContext)
        sender = Sender(device, lifecycleScope)
        sender.record = model::setSent
        editor = DacEditor(model, device, lifecycleScope)
        lifecycleScope.launch { model.load() }
        // The model's limits are those of the DAC that is recognised, the Protocol Micro's with none.
        lifecycleScope.launch { snapshotFlow { device.protocol }.collect { model.protocol = it } }
        readIncoming(intent)
        setContent { MainActivityContent(this, 0)(currentComposer, 0) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readIncoming(intent)
        if (!model.loading) applyReviewExtras(intent, true)
    }

    /** A VIEW of an EQ file or a SEND of EQ text becomes [incoming]. */
    private fun readIncoming(intent: Intent) {
        if (intent.action != Intent.ACTION_VIEW && intent.action != Intent.ACTION_SEND) return
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        val uri = intent.data ?: (if (text == null) IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java) else null)
        if (uri == null && text == null) return
        opensWithEq = true
        val name = intent.getStringExtra(Intent.EXTRA_SUBJECT) ?: ""
        lifecycleScope.launch {
            incoming = withContext(Dispatchers.IO) { ContourAppCoroutine(3, uri?.toString(), contentResolver, text, name).invoke(this) } as Incoming
        }
    }

    override fun onStart() {
        super.onStart()
        device.start()
    }

    override fun onStop() {
        device.stop()
        AppModelAction(3, model).invoke()
        super.onStop()
    }

    /** Asks where to save profile [id] as a text file named [fileName]. */
    fun startSaveTxt(id: String, fileName: String) {
        saveTxtId = id
        saveTxt.launch(fileName)
    }

    /** Review runs: the extras "dark" (forces the theme) and "page" (the page to show). */
    @Suppress("UNUSED_PARAMETER")
    fun applyReviewExtras(intent: Intent, again: Boolean) {
        if (intent.hasExtra("dark")) forcedDark = intent.getBooleanExtra("dark", false)
        if (intent.hasExtra("page")) model.pageRequest = intent.getIntExtra("page", initialPage)
    }

    companion object {
        /** Writes started here finish even when the activity goes. */
        val persistenceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }
}
