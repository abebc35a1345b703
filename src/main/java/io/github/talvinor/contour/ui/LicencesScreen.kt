/*
 * Shows the open-source libraries and licences as a full-screen scrolling list. The context and
 * both strings are read here in composition and handed, with the two lists and onClose, to
 * DacClientLambda15, which is invoked with the list scope to add the rows.
 */
package io.github.talvinor.contour.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.cn.R
import io.github.talvinor.contour.usb.DacClientLambda15

/** The open-source parts Contour is built from. */
private val LIBRARIES = listOf(
    "AndroidX (Activity, Core, Lifecycle, Compose, Material 3, Emoji2, ProfileInstaller)",
    "Kotlin standard library",
    "kotlinx.coroutines",
    "kotlinx.serialization",
)

/** Each licence and where its text is. */
private val LICENCES = listOf(
    "Apache License 2.0" to "https://www.apache.org/licenses/LICENSE-2.0",
    "SIL Open Font License 1.1 (the fonts)" to "https://openfontlicense.org",
)

/** The licences screen over the app; Back or its header closes it. */
@Composable
fun LicencesScreen(onClose: () -> Unit) {
    // The LazyColumn builder lambda is not composable, so locals and resources must be read out
    // here first.
    val context = LocalContext.current
    val close = stringResource(R.string.licences_close)
    val intro = stringResource(R.string.licences_intro)
    // While this screen is composed, system Back runs onClose.
    BackHandler(onBack = onClose)
    // Background comes before padding, so the colour also fills the 20 dp margin.
    LazyColumn(Modifier.fillMaxSize().background(pal.bg).padding(20.dp).testTag("licences")) {
        DacClientLambda15(LIBRARIES, LICENCES, onClose, intro, context, close, 2).invoke(this)
    }
}
