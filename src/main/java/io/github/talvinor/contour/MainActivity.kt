package io.github.talvinor.contour

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.AppModelAction
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.model.load
import io.github.talvinor.contour.usb.DeviceController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** The one activity: builds the model, the DAC controller and the sender, loads the library and shows the app. */
class MainActivity : ComponentActivity() {
    lateinit var model: AppModel
    lateinit var device: DeviceController
    lateinit var sender: Sender
    internal lateinit var editor: DacEditor

    /** The page to open first: 0 Tune, 1 Library, 2 DAC. */
    var initialPage = 1
    var forcedDark by mutableStateOf<Boolean?>(null)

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
        editor = DacEditor(model, device, lifecycleScope)
        lifecycleScope.launch { model.load() }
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

    /** Review runs only: no extras are read in a normal start. */
    @Suppress("UNUSED_PARAMETER")
    fun applyReviewExtras(intent: Intent, again: Boolean) = Unit

    companion object {
        /** Writes started here finish even when the activity goes. */
        val persistenceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }
}
