/*
 * Logs a probe session as prefixed text lines through the out callback and counts, per layer name,
 * how many messages were sent and how many were answered. tx and rx create a layer's Count on
 * first use and then increment sent or answered. error, noReply and note only write a line. Their
 * lines start with "PROBE", the label and the device, both cleaned by ProbePlan at construction.
 */
package io.github.talvinor.contour.core.native_;

import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ProbeReport {
   /** How many messages of one layer were sent and answered. */
   public static final class Count {
      public int sent;
      public int answered;
   }

   public final Function1 out;
   public final Function0 nowMs;
   public final String label;
   public final String device;
   public final long start;
   /**
    * Keyed by layer name in order of first use, so iterating it lists the layers as they first
    * appeared.
    */
   public final LinkedHashMap layers;

   public ProbeReport(String label, String device, Function1 out, Function0 nowMs) {
      this.out = out;
      this.nowMs = nowMs;
      this.label = ProbePlan.safeLabel(label);
      this.device = ProbePlan.deviceToken(device);
      // nowMs is read once here. Its result must be a Number, or the cast throws.
      this.start = ((Number) nowMs.invoke()).longValue();
      this.layers = new LinkedHashMap();
   }

   public final void line(String text) {
      this.out.invoke("PROBE " + this.label + " " + text);
   }

   public final void tx(String layer, String path, String hex) {
      Object count = this.layers.get(layer);
      if (count == null) {
         count = new Count();
         this.layers.put(layer, count);
      }
      ((Count) count).sent++;
      // Example: label "run 1", device "KA15", layer "hid" and path "ep1" give "PROBE run_1 KA15
      // hid ep1 TX 0a01".
      this.line(this.device + " " + layer + " " + path + " TX " + hex);
   }

   public final void rx(String layer, String path, String hex) {
      Object count = this.layers.get(layer);
      if (count == null) {
         count = new Count();
         this.layers.put(layer, count);
      }
      ((Count) count).answered++;
      this.line(this.device + " " + layer + " " + path + " RX " + hex);
   }

   public final void error(String layer, String message) {
      // Only '\n' is replaced, so the message stays on one line only if it holds no other
      // line-break characters.
      String flat = message.replace('\n', ' ');
      this.line(this.device + " uac " + layer + " err " + flat);
   }

   public final void noReply(String layer, String path) {
      this.line(this.device + " " + layer + " " + path + " no reply");
   }

   public final void note(String layer, String text) {
      this.line(this.device + " " + layer + " " + text);
   }
}
