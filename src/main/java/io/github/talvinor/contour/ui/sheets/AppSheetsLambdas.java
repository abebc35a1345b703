/*
 * Holds two shared static composable lambdas. Each is built with a fixed integer key equal to the
 * number in its field name, passed as untracked, with a body built from a byte argument.
 */
package io.github.talvinor.contour.ui.sheets;

import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.text.SaversKt$$ExternalSyntheticLambda5;

// Composable lambdas of the app's sheets, created once and shared
public abstract class AppSheetsLambdas {
    public static final ComposableLambdaImpl _lambda$_2086126867 =
            new ComposableLambdaImpl(-2086126867, false, new SaversKt$$ExternalSyntheticLambda5((byte) 19));
    public static final ComposableLambdaImpl _lambda$_571257308 =
            new ComposableLambdaImpl(-571257308, false, new SaversKt$$ExternalSyntheticLambda5((byte) 20));
}
