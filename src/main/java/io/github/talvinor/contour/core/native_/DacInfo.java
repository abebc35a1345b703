/*
 * Describes one query to a DAC: an id, a one-byte command, a one-byte expected reply value, and
 * two functions that decode and format the answer. equals, hashCode and toString all use the five
 * fields in the same order.
 */
package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.compat.ObjectListKt$$ExternalSyntheticOutline0;

import kotlin.jvm.functions.Function1;

public final class DacInfo {
   public final String id;
   public final byte command;
   public final byte replyData;
   public final Function1 decode;
   public final Function1 format;

   /**
    * command and replyData are narrowed to byte, keeping only the low 8 bits. 144 is stored as
    * -112 and 256 as 0, and toString prints the signed value.
    */
   public DacInfo(String id, int command, int replyData, Function1 decode, Function1 format) {
      this.id = id;
      this.command = (byte)command;
      this.replyData = (byte)replyData;
      this.decode = decode;
      this.format = format;
   }

   @Override
   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      } else {
         boolean result;
         if(other instanceof DacInfo) {
            DacInfo info = (DacInfo)other;
            // Bytes are compared after narrowing, so instances built with command 144 and with
            // -112 are equal.
            if(this.id.equals(info.id) && this.command == info.command && this.replyData == info.replyData && this.decode.equals(info.decode) && this.format.equals(info.format)) {
               result = true;
               return result;
            }
         }

         result = false;
         return result;
      }
   }

   @Override
   public final int hashCode() {
      int idHash = this.id.hashCode() * 31;
      int commandHash = ObjectListKt$$ExternalSyntheticOutline0.m(this.command, idHash, 31);
      int replyHash = ObjectListKt$$ExternalSyntheticOutline0.m(this.replyData, commandHash, 31);
      int decodeHash = (this.decode.hashCode() + replyHash) * 31;
      return this.format.hashCode() + decodeHash;
   }

   @Override
   public final String toString() {
      return "DacInfo(id=" + this.id + ", command=" + (int)this.command + ", replyData=" + (int)this.replyData + ", decode=" + this.decode + ", format=" + this.format + ")";
   }
}
