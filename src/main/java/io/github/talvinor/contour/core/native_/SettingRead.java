package io.github.talvinor.contour.core.native_;

import kotlin.jvm.functions.Function1;

/** How a setting is read from the DAC. */
public interface SettingRead {
    /** Reads one setting with a FiiO GET [command]; [decode] turns the reply frame into the value. */
    final class FiioGet implements SettingRead {
        public final int command;
        public final Function1<byte[], Object> decode;
        public final int replyData;

        public FiioGet(int command, Function1<byte[], Object> decode, int replyData) {
            this.command = command;
            this.decode = decode;
            this.replyData = replyData;
        }
    }

    /**
     * Reads one setting with a WalkPlay GET command; [decode] turns the reply into
     * the setting's value.
     */
    final class WalkPlayGet implements SettingRead {
       public final byte command;
       public final Function1 decode;

       public WalkPlayGet(int command, Function1 decode) {
          // Stored as a byte, so commands above 127 turn negative; for example 0xda becomes -38.
          this.command = (byte) command;
          this.decode = decode;
       }

       @Override
       public final boolean equals(Object other) {
          boolean result;
          if (this != other) {
             sameGet: {
                if (other instanceof WalkPlayGet) {
                   WalkPlayGet get = (WalkPlayGet) other;
                   // Two reads are equal only when the command matches and decode equals the other's
                   // decode.
                   if (this.command == get.command && this.decode.equals(get.decode)) {
                      break sameGet;
                   }
                }

                result = false;
                return result;
             }
          }

          result = true;
          return result;
       }

       @Override
       public final int hashCode() {
          // Hashes the signed byte value of the command, matching equals.
          return this.decode.hashCode() + Integer.hashCode(this.command) * 31;
       }

       @Override
       public final String toString() {
          StringBuilder builder = new StringBuilder("WalkPlayGet(command=");
          // Prints the signed byte, so 0xda appears as -38.
          builder.append(this.command);
          builder.append(", decode=");
          builder.append(this.decode);
          builder.append(")");
          return builder.toString();
       }
    }
}
