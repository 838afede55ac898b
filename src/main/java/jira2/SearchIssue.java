/*
 * Pairs an issue key with its fields object as an immutable value. equals, hashCode and toString
 * use both parts. That leaves the fields object's own equals and toString to decide how two issues
 * compare and print.
 */
package jira2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class SearchIssue {
   @NotNull
   public final String key;
   @NotNull
   public final SearchIssueFields fields;

   /**
    * Both values are required and null-checked; the fields object is stored as the reference
    * passed in.
    */
   public SearchIssue(@NotNull String key, @NotNull SearchIssueFields fields) {
      Intrinsics.checkNotNullParameter(key, "key");
      Intrinsics.checkNotNullParameter(fields, "fields");
      this.key = key;
      this.fields = fields;
   }

   @NotNull
   public final String getKey() {
      return this.key;
   }

   @NotNull
   public final SearchIssueFields getFields() {
      return this.fields;
   }

   @NotNull
   public final SearchIssue copy(@NotNull String key, @NotNull SearchIssueFields fields) {
      Intrinsics.checkNotNullParameter(key, "key");
      Intrinsics.checkNotNullParameter(fields, "fields");
      return new SearchIssue(key, fields);
   }

   // Copies the issue, keeping the current value for each argument flagged in mask.
   public static SearchIssue copy$default(SearchIssue issue, String key, SearchIssueFields fields, int mask, Object marker) {
      // Bit 1 keeps the key and bit 2 the fields object, which is then shared with the source
      // issue.
      if ((mask & 1) != 0) {
         key = issue.key;
      }

      if ((mask & 2) != 0) {
         fields = issue.fields;
      }

      return issue.copy(key, fields);
   }

   @Override
   @NotNull
   public String toString() {
      return "JIRASearchIssue(key=" + this.key + ", fields=" + this.fields + ")";
   }

   @Override
   public int hashCode() {
      // Combines key and fields in the same order equals checks them.
      int result = this.key.hashCode();
      result = result * 31 + this.fields.hashCode();
      return result;
   }

   @Override
   public boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SearchIssue)) {
         return false;
      } else {
         SearchIssue otherIssue = (SearchIssue)other;
         if (!Intrinsics.areEqual(this.key, otherIssue.key)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.fields, otherIssue.fields);
         }
      }
   }

   /**
    * Same fields as getKey and getFields.
    */
   @NotNull
   public final String getKeyValue() {
      return this.key;
   }

   @NotNull
   public final SearchIssueFields getFieldsValue() {
      return this.fields;
   }
}
