/*
 * Waits the given milliseconds, then runs the callback, unless cancelled first.
 */
package io.github.talvinor.contour.ui

import kotlinx.coroutines.delay

suspend fun leaveAfterDelay(waitMillis: Int, then: () -> Unit) {
    delay(waitMillis.toLong())
    then()
}
