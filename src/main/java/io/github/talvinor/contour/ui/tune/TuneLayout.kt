package io.github.talvinor.contour.ui.tune

import androidx.compose.ui.unit.dp

/** The least height the response graph of the Tune page keeps. */
val GRAPH_MIN = 160.dp

/** [text] as a slot name the DAC takes: printable ASCII only, at most 8 characters. */
@Suppress("UNUSED_PARAMETER")
fun slotName(text: String, slot: Byte): String = text.filter { it in ' '..'~' }.take(8)
