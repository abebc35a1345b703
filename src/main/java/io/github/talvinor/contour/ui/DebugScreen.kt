/*
 * Builds a service screen that draws everything from one DeviceController: link state, busy flag,
 * error, snapshot, last write result and a log flow. It turns these into a status line, a protocol
 * label, action buttons, a readout of the current EQ and an optional log list. Buttons call
 * controller methods directly. The screen keeps no device data of its own, only the log toggle and
 * lastApplied, so what it shows changes only when the controller's values change and the screen
 * recomposes.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.activity.compose.BackHandler
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link

/** USB connect + quick apply/read test. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DebugScreen(c: DeviceController, onOpenWebUsb: () -> Unit) {
    // Snapshot and lastResult are read once per composition, so every section below uses the same
    // value. A null value hides the section that depends on it.
    val snap = c.snapshot
    val result = c.lastResult
    // collectAsState recomposes the screen each time the log flow emits a new list of lines.
    val logState = c.log.collectAsState()
    var showLog by remember { mutableStateOf(true) }
    var lastApplied by remember { mutableStateOf<String?>(null) }
    val usbReady = c.link == Link.READY
    // Read, apply and close all depend only on Link.READY, with the protocol checks further below
    // added on top.
    val buttonsEnabled = usbReady
    // Bound references, so these lambdas always call this controller instance.
    val onRead = c::readActive
    val onApply = c::applyPeq
    val onClosePreset = c::closePreset
    // Back closes the screen.
    BackHandler(onBack = onOpenWebUsb)
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Title row: title on the left, small text button on the right.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Contour - service screen (USB)",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                TextButton(onClick = { showLog = !showLog }) {
                    Text("Log")
                }
            }

            // Branch order matters: busy is checked before the link, so a busy controller shows
            // "DAC: busy" whatever its link is. Any link other than NO_DAC or NEEDS_PERMISSION
            // counts as connected. The firmware is appended only when a snapshot carries one, so
            // firmware "A1" gives "DAC: connected, firmware A1".
            val status = when {
                c.busy -> "DAC: busy"
                c.link == Link.NO_DAC -> "DAC: not connected"
                c.link == Link.NEEDS_PERMISSION -> "DAC: needs permission"
                else -> "DAC: connected${snap?.firmware
                    ?.let { ", firmware $it" } ?: ""}"
            }
            val err = c.error?.let { " - error: ${it.asString()}" } ?: ""
            Text(status + err)

            // Per-device labelling: hardware-verified vs unverified.
            if (c.protocol.isFamily) {
                val protocol = c.protocol
                // Having any one of the three protocol handles counts as verified. readOnly is
                // tested first, so a read-only family protocol always gets the READ ONLY label.
                val verified = protocol.moondrop != null || protocol.ktMicro != null || protocol.echo != null
                val theirs = if (c.protocol.readOnly) " - READ ONLY, not verified on hardware"
                    else if (!verified) " - not verified on hardware" else ""
                Text(c.protocol.caps.name + theirs)
            } else if (c.protocol.experimental) {
                Text(c.protocol.caps.name)
                Text(
                    "${c.protocol.caps.bands}-band PEQ with native shelves. A/B is unavailable on the " +
                        "${c.protocol.caps.name}.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            if (c.link == Link.NEEDS_PERMISSION) {
                Button(onClick = c::requestPermission) { Text("Grant USB access") }
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Button(enabled = buttonsEnabled, onClick = onRead) { Text("Read active") }
                // Apply is disabled for experimental protocols. It writes preset 1, which matches
                // the "EQ1" label.
                Button(
                    enabled = buttonsEnabled && !c.protocol.experimental,
                    onClick = { lastApplied = null; onApply(1) },
                ) { Text("Apply EQ1") }
                // Close is disabled for native protocols.
                Button(
                    enabled = buttonsEnabled && !c.protocol.native,
                    onClick = { lastApplied = null; onClosePreset() },
                ) { Text("Flat close (3)") }
            }

            snap?.let { s ->
                // Prefer the snapshot's own preamp field; fall back to the family or native state.
                val familyState = s.familyState
                val nativeState = s.nativeState
                // The snapshot's own preampDb wins, then the family state, then the native state.
                // The native value is raw tenths minus the codec offset, in dB. For example,
                // preampTenths 20 with offsetTenths 60 gives (20 - 60) / 10.0 = -4.0. Mixed Int
                // and Double sources explain the Number type. A null value prints as "null".
                val preamp: Number? = s.preampDb ?: when {
                    familyState != null -> familyState.preampDb
                    nativeState != null ->
                        (nativeState.raw.preampTenths - nativeState.codec.offsetTenths) / 10.0
                    else -> null
                }
                // When neither state exists, the when yields null and the elvis falls back to the
                // snapshot's bands, each indented by two spaces.
                val text = when {
                    familyState != null -> familyState.describe()
                    nativeState != null -> {
                        val cfg = nativeState.codec.config
                        // The slot line appears only for codecs with snowskyExchange. Configured
                        // userSlots are checked first, so their labels win over the numeric
                        // ranges. Slot 8 outside userSlots gives "USER slot (number unknown; DAC
                        // reports 8)".
                        val slotLine = if (cfg.snowskyExchange) {
                            val slot = nativeState.raw.activeSlot
                            when {
                                slot in cfg.userSlots -> "${cfg.slotLabels[slot]} (slot $slot)"
                                slot in 7 until 10 -> "USER slot (number unknown; DAC reports $slot)"
                                slot in 0 until 7 -> "Slot unknown (stock preset or USER; DAC reports $slot)"
                                slot == 240 -> "Close EQ (slot 240)"
                                else -> "Slot unknown (DAC reports $slot)"
                            }
                        } else null
                        buildString {
                            slotLine?.let { appendLine(it) }
                            // This prints the raw pregain in tenths, for example "35/10 dB", with
                            // no codec offset subtracted. It differs from the preamp in the header
                            // line.
                            append("${nativeState.raw.count} native filters; pregain ${nativeState.raw.preampTenths}/10 dB\n")
                            append(nativeState.raw.bands.joinToString("\n"))
                        }
                    }
                    else -> null
                } ?: s.bands.joinToString("\n") { b -> "  $b" }
                Text(
                    "slot ${s.slot}, preamp $preamp dB, read ${s.readMs} ms\n" + text,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
            result?.let { r ->
                val v = if (r.verified) "YES" else if (r.pending != null) "PENDING" else "NO"
                val mismatches = r.mismatches.joinToString("") { m -> "\n  $m" }
                Text(
                    "last write: verified $v, write ${r.writeMs} ms, read-back ${r.readBackMs} ms$mismatches",
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }

            // Toggled by the title's Log button, and shown at first.
            if (showLog) {
            HorizontalDivider()
            // Streaming log feed.
            val listState = rememberLazyListState()
            // Keep the newest line in view when new entries arrive.
            LaunchedEffect(logState.value.lastOrNull()) {
                val lines = logState.value
                if (lines.isNotEmpty()) listState.scrollToItem(lines.lastIndex)
            }
            // weight(1f) gives the log the column's leftover height, so the list scrolls inside
            // the screen rather than pushing content off it.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                state = listState,
            ) {
                items(logState.value) { line ->
                    Text(line, fontSize = 9.sp, fontFamily = FontFamily.Monospace, lineHeight = 11.sp)
                }
            }
            }
        }
    }
}
