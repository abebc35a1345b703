/*
 * Holds one slot write as a fixed set of frames plus settings, with value equality over every
 * field, so two plans built from equal input compare equal. The constructor stores the caller's
 * lists by reference. equals, hashCode and toString walk the fields in the same order and expect
 * every reference field to be non-null. Three delays of 100, 100 and 300 ms are not fields: they
 * appear only in hashCode and toString, so delayAfterSaveMs is the only delay that varies between
 * plans.
 */
package io.github.talvinor.contour.core.native_;

import io.github.talvinor.contour.compat.ObjectListKt$$ExternalSyntheticOutline0;

import java.util.ArrayList;
import java.util.List;

/**
 * A planned write of one FiiO slot, with its selection, backup, writes, save
 * and verification steps.
 */
public final class FiioWritePlan {
   public final String productName;
   public final int targetSlot;
   public final FiioSnapshot expected;
   public final FiioFrame selection;
   public final FiioFrame selectionVerification;
   public final List<FiioFrame> backupQueries;
   /**
    * writes and verificationQueries are typed ArrayList, so the constructor takes only that class
    * here, while backupQueries accepts any List.
    */
   public final ArrayList<FiioFrame> writes;
   public final FiioFrame save;
   public final ArrayList<FiioFrame> verificationQueries;
   public final FiioSaveVerification saveVerification;
   /**
    * Stored as a short because the constructor narrows the int. Values from 0 to 32767 pass
    * unchanged, but 40000 becomes -25536, and toString then prints -25536.
    */
   public final short delayAfterSaveMs;

   public FiioWritePlan(
           String productName,
           int targetSlot,
           FiioSnapshot expected,
           FiioFrame selection,
           FiioFrame selectionVerification,
           List backupQueries,
           ArrayList writes,
           FiioFrame save,
           ArrayList verificationQueries,
           FiioSaveVerification saveVerification,
           int delayAfterSaveMs
   ) {
      this.productName = productName;
      this.targetSlot = targetSlot;
      this.expected = expected;
      this.selection = selection;
      this.selectionVerification = selectionVerification;
      this.backupQueries = backupQueries;
      this.writes = writes;
      this.save = save;
      this.verificationQueries = verificationQueries;
      this.saveVerification = saveVerification;
      this.delayAfterSaveMs = (short) delayAfterSaveMs;
   }

   @Override
   public final boolean equals(Object other) {
      boolean same = true;
      if (this != other) {
         if (other instanceof FiioWritePlan) {
            FiioWritePlan plan = (FiioWritePlan) other;
            // Each reference field is compared with equals, except saveVerification, which must be
            // the same instance. A null field on this plan throws NullPointerException instead of
            // returning false.
            if (this.productName.equals(plan.productName) && this.targetSlot == plan.targetSlot && this.expected.equals(plan.expected) && this.selection.equals(plan.selection) && this.selectionVerification.equals(plan.selectionVerification) && this.backupQueries.equals(plan.backupQueries) && this.writes.equals(plan.writes) && this.save.equals(plan.save) && this.verificationQueries.equals(plan.verificationQueries) && this.saveVerification == plan.saveVerification && this.delayAfterSaveMs == plan.delayAfterSaveMs) {
               return true;
            }
         }

         same = false;
      }

      return same;
   }

   @Override
   public final int hashCode() {
      // A 31-multiplier chain in the same field order as equals. Any field added to equals must
      // also enter here, so that equal plans keep equal hashes.
      int result = this.productName.hashCode() * 31;
      result = ObjectListKt$$ExternalSyntheticOutline0.m(this.targetSlot, result, 31);
      result = (this.expected.hashCode() + result) * 31;
      result = (this.selection.hashCode() + result) * 31;
      result = ObjectListKt$$ExternalSyntheticOutline0.m((this.selectionVerification.hashCode() + result) * 31, 31,
              this.backupQueries);
      result = (this.writes.hashCode() + result) * 31;
      result = (this.save.hashCode() + result) * 31;
      result = (this.verificationQueries.hashCode() + result) * 31;
      // The fixed delays (100, 100 and 300 ms) are part of the hash.
      result = ObjectListKt$$ExternalSyntheticOutline0.m(300,
              ObjectListKt$$ExternalSyntheticOutline0.m(100,
              ObjectListKt$$ExternalSyntheticOutline0.m(100, (this.saveVerification.hashCode() + result) * 31, 31), 31), 31);
      return Integer.hashCode(this.delayAfterSaveMs) + result;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("FiioWritePlan(productName=");
      builder.append(this.productName);
      builder.append(", targetSlot=");
      builder.append(this.targetSlot);
      builder.append(", expected=");
      builder.append(this.expected);
      builder.append(", selection=");
      builder.append(this.selection);
      builder.append(", selectionVerification=");
      builder.append(this.selectionVerification);
      builder.append(", backupQueries=");
      builder.append(this.backupQueries);
      builder.append(", writes=");
      builder.append(this.writes);
      builder.append(", save=");
      builder.append(this.save);
      builder.append(", verificationQueries=");
      builder.append(this.verificationQueries);
      builder.append(", saveVerification=");
      builder.append(this.saveVerification);
      // The three fixed delays are printed as literal text between saveVerification and
      // delayAfterSaveMs. The output lists four delays although only the last one comes from the
      // plan.
      builder.append(", delayAfterCountMs=100, delayBeforeSaveMs=100, delayAfterSelectMs=300, delayAfterSaveMs=");
      builder.append((int) this.delayAfterSaveMs);
      builder.append(")");
      return builder.toString();
   }
}
