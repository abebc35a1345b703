/*
 * Forwards to the runtime's rememberComposableLambda so Java callers pass only key, block and
 * composer.
 */
package io.github.talvinor.contour.compat;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/** The runtime's remembered composable lambda, called as hand-lowered code does. */
public final class Expect_jvmKt {
    private Expect_jvmKt() {}

    public static ComposableLambda rememberComposableLambda(int key, Object block, Composer composer) {
        // Every lambda is requested tracked, with no changed bits.
        return ComposableLambdaKt.rememberComposableLambda(key, true, block, composer, 0);
    }
}
