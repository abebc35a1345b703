package io.github.talvinor.contour.core.native_

import java.util.Locale

// Steps 1..15 are shown in dB (step 1 = -18.0 dB, 1.5 dB per step); other
// steps are labelled raw.
fun globalGainText(step: Int): String {
    // Out-of-range steps return early, so the codec check only sees 1..15.
    if (step !in 1..15) return step.toString()
    KtMicroCodec.requireGlobalGainStep(step)
    // Step 13 gives 0.0 dB; step 15 gives +3.0.
    val db = (step - 1) * 1.5 + -18.0
    // adding 0.0 turns -0.0 into 0.0 before formatting
    return if (db > 0) "+%.1f".format(Locale.ROOT, db) else "%.1f".format(Locale.ROOT, db + 0.0)
}
