package io.github.talvinor.contour.core

/** Pasted or opened EQ text: Equalizer APO text, else EqByEar JSON; null when neither has bands. */
fun parseImportedEq(text: String?): ImportedEq? =
    if (text.isNullOrBlank()) null
    else runCatching { ApoText.parseImport(text) }.getOrNull()?.takeIf { it.bands.isNotEmpty() }
        ?: runCatching { EqByEarJson.parse(text) }.getOrNull()?.takeIf { it.bands.isNotEmpty() }
