/*
 * Wraps injected send, receive, clock and guard functions for one device session and drains
 * leftover input. needsRecovery is public and starts true; while true it widens the settle window
 * from 5 ms to 400 ms. guard runs before and after every receive, so it can abort a drain part
 * way. timeout builds the error to raise when a reply is missing or invalid.
 */
package io.github.talvinor.contour.core.native_;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;


public final class FiioMelodyExchange {
    public final int inputPayloadSize;
    public final Function0<Unit> guard;
    public final Function0<Long> nowMs;
    public final Function1<byte[], Unit> send;
    public final Function1<Integer, byte[]> receive;
    public final String name;
    public boolean needsRecovery;
    
    public FiioMelodyExchange(int inputPayloadSize, Function0<Unit> guard, Function0<Long> nowMs, Function1<byte[], Unit> send, Function1<Integer, byte[]> receive, String name) {
        this.inputPayloadSize = inputPayloadSize;
        this.guard = guard;
        this.nowMs = nowMs;
        this.send = send;
        this.receive = receive;
        this.name = name;
        needsRecovery = true;
    }
    
    public final IOException timeout() {
        return new IOException("Native request timed out or returned invalid state; " + this.name + " active slot unknown. Retry READ DAC; if still silent, unplug/reconnect " + this.name + " (not verified)");
    }
    
    // Discards input until it has been quiet for the settle time; gives up after one second or 16 frames.
    public final void drain() throws IOException {
        // This is a hard one-second deadline counted from entry.
        long quietCutoff = ((Number) this.nowMs.invoke()).longValue() + 1000;
        long settleMs = needsRecovery ? 400 : 5;
        // previous holds the time input last arrived and starts at entry, so even a silent device
        // waits the full settle time.
        long previous = ((Number) nowMs.invoke()).longValue();
        int drained = 0;
        while (true) {
            guard.invoke();
            long now = ((Number) nowMs.invoke()).longValue();
            long quiet = now - previous;
            // Checking quiet first means settled input returns normally even when the deadline or
            // frame cap is also reached.
            if (quiet >= settleMs) {
                return;
            }
            if (now >= quietCutoff) {
                break;
            }
            if (drained >= 16) {
                break;
            }
            // Each read waits at most 50 ms and never past the settle point or the deadline. With
            // a 400 ms settle, 390 ms of quiet and 600 ms left, the read gets 10 ms.
            int readMs = (int) Math.min(50L, Math.min(settleMs - quiet, quietCutoff - now));
            // Clamps the wait so receive is never asked for zero or negative milliseconds.
            if (readMs < 1) {
                readMs = 1;
            }
            byte[] arr = receive.invoke(readMs);
            guard.invoke();
            // A null result means nothing arrived, so the quiet time keeps growing. Any frame
            // restarts it and counts toward the cap of 16.
            if (arr != null) {
                previous = ((Number) nowMs.invoke()).longValue();
                drained++;
            }
        }
        throw new IOException(this.name + " input did not settle; active slot unknown. Reconnect " + this.name + " and READ DAC; not verified");
    }
}
