/*
 * Carries WalkPlay reports over a HidTransport and rejects any other report id. With native
 * shapes, the transport frames and waits. Otherwise a request drains pending input, sends the
 * id-prefixed packet, then polls receive until an accepted reply arrives. Every send or request
 * that returns runs tick afterwards. Send also records when the first send started and when the
 * latest one ended.
 */
package io.github.talvinor.contour.usb;

import android.os.SystemClock;

import io.github.talvinor.contour.core.WalkPlay;
import io.github.talvinor.contour.core.native_.NativeHidReports;
import io.github.talvinor.contour.core.native_.NativePort;

import java.io.IOException;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The WalkPlay report 0x4B over a {@link HidTransport}. When the transport has native report shapes
 * it does the framing; otherwise the report id is prefixed here and a reply is awaited for up to 200 ms.
 */
public final class WalkPlayPort implements NativePort {
    public final Function0<Unit> tick;
    public final String deviceKey;
    /**
     * Set only while still zero, on the first send, from elapsedRealtime.
     */
    public long firstSendMs;
    public long lastSendEndMs;

    public final HidTransport t;

    public WalkPlayPort(final HidTransport transport, final DacHandle device, final Function0<Unit> tick) {
        this.t = transport;
        this.tick = tick;
        deviceKey = device.key;
    }

    /** A port whose sends mark no progress. */
    public WalkPlayPort(final HidTransport transport, final DacHandle device) {
        this(transport, device, () -> Unit.INSTANCE);
    }

    @Override
    public void send(final int report, final byte[] payload) {
        if (report != WalkPlay.REPORT_ID) throw new java.lang.IllegalStateException("Only WalkPlay output report 0x4B");
        final boolean firstEver = firstSendMs == 0;
        if (firstEver) firstSendMs = SystemClock.elapsedRealtime();
        if (t.nativeReports != null) {
            t.sendNative(report, payload);
        } else {
            t.send(ArraysKt.plus(new byte[]{(byte) report}, payload));
        }
        // Taken after the transport returns, so it marks the end of the latest send. A send that
        // throws leaves this field and tick untouched.
        lastSendEndMs = SystemClock.elapsedRealtime();
        tick.invoke();
    }

    @Override
    public byte[] request(final int report, final byte[] payload, final Function1 accept) throws IOException {
        if (report != WalkPlay.REPORT_ID) throw new java.lang.IllegalStateException("Only WalkPlay report 0x4B");
        final byte[] reply;
        if (t.nativeReports != null) {
            reply = t.requestNative(report, payload, accept);
        } else {
            final byte[] packet = ArraysKt.plus(new byte[]{(byte) report}, payload);
            // Drained before sending so earlier queued input is not read as this request's reply.
            t.drain();
            t.send(packet);
            final long deadline = SystemClock.elapsedRealtime() + 200L;
            byte[] found = null;
            // Skip replies that do not match; stop on a match, an empty read or the deadline.
            while (true) {
                t.checkSession();
                // The remaining budget becomes the receive timeout, so the whole loop stays near
                // 200 ms. For example, after 150 ms have passed, receive waits at most 50.
                final long budget = deadline - SystemClock.elapsedRealtime();
                if (budget <= 0) break;
                final byte[] reportData = t.receive((int) budget);
                if (reportData == null) break;
                // A match needs at least one byte after the id, the matching id, and accept
                // returning true. The reply returned omits the id byte.
                if (reportData.length > 1 && reportData[0] == (byte) report
                        && (Boolean) accept.invoke(ArraysKt.copyOfRange(reportData, 1, reportData.length))) {
                    t.checkSession();
                    found = ArraysKt.copyOfRange(reportData, 1, reportData.length);
                    break;
                }
            }
            if (found == null) {
                // Logs the id and the first two payload bytes in hex before failing.
                UsbLog.line(String.format("no reply to %02x %02x %02x", packet[0], packet[1], packet[2]));
                throw new IOException("Native request timed out or returned invalid state");
            }
            reply = found;
        }
        tick.invoke();
        return reply;
    }

    public void guard() {
        t.checkSession();
    }

    /**
     * The raw report size for this kind minus the one id byte. Throws if the transport has no
     * native shapes.
     */
    public int payloadSize(final NativeHidReports.Kind kind) {
        final NativeHidReports.Shape shape = t.nativeReports;
        if (shape == null) throw new java.lang.IllegalStateException("Required value was null.");
        return shape.rawSize(WalkPlay.REPORT_ID, kind) - 1;
    }
}
