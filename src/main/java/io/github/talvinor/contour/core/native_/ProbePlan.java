/*
 * Fixes the command numbers a probe sends to each device family and turns free text into tokens
 * that fit a space-separated log line.
 */
package io.github.talvinor.contour.core.native_;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public abstract class ProbePlan {
   public static final List FIIO_COMMANDS;
   public static final List WALKPLAY_COMMANDS;
   public static final Set<Integer> FIIO_FORBIDDEN;
   public static final List FIIO_SEQUENCE;

   static {
      FIIO_COMMANDS = CollectionsKt.listOf(
              new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17, 18, 29, 30, 32, 34, 50, 51, 52});
      WALKPLAY_COMMANDS = CollectionsKt.listOf(new Integer[]{17, 22, 25, 27, 29, 2});
      // FIIO_FORBIDDEN shares no number with FIIO_COMMANDS or with 22, so none of the 26 entries
      // in FIIO_SEQUENCE is forbidden.
      FIIO_FORBIDDEN = ArraysKt.toSet(new Integer[]{0, 25, 26, 27, 28, 33, 48, 79});
      // Command 22 before and after the FiiO commands.
      FIIO_SEQUENCE = CollectionsKt.plus(CollectionsKt.plus(CollectionsKt.listOf(22), FIIO_COMMANDS), 22);
   }

   public static String deviceToken(String value) {
      // Trims the text, then turns each run of whitespace into one dash: "  Dawn  Pro 2 " becomes
      // "Dawn-Pro-2".
      return Pattern.compile("\\s+").matcher(StringsKt.trim(value).toString()).replaceAll("-");
   }

   public static Integer fiioGapMs(FiioConfig config) {
      Integer gap;
      // With probeGapMs 20 and writeGapMs 50 the gap is 50. A null probeGapMs yields null whatever
      // writeGapMs is. A null config throws.
      if (config.probeGapMs != null) {
         gap = Math.max(config.probeGapMs.intValue(), config.writeGapMs);
      } else {
         gap = null;
      }

      return gap;
   }

   public static String safeLabel(String value) {
      // Each character outside the allowed set becomes an underscore, then the text is cut to 60
      // characters: "my probe!" gives "my_probe_". Only an empty input ends empty and falls back
      // to "probe".
      String replaced = Pattern.compile("[^A-Za-z0-9._-]").matcher(value).replaceAll("_");
      String label = StringsKt.take(replaced, 60);
      return label.length() == 0 ? "probe" : label;
   }
}
