/*
 * An immutable pair of a required id and an optional name, with value equality over both fields, a
 * copy method, and a defaulting constructor that lets the name be left out.
 */
package jira2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class IssueType {
   @NotNull
   public final String id;
   @Nullable
   public final String name;

   /**
    * Only the id is null-checked; the name may be null.
    */
   public IssueType(@NotNull String id, @Nullable String name) {
      Intrinsics.checkNotNullParameter(id, "id");
      this.id = id;
      this.name = name;
   }

   // Uses null for the name when it is flagged in mask.
   public IssueType(String id, String name, int mask, DefaultConstructorMarker marker) {
      // Bit 1 is not read, so the id is always the value passed in.
      this(id, (mask & 2) != 0 ? null : name);
   }

   @NotNull
   public final String getId() {
      return this.id;
   }

   @Nullable
   public final String getName() {
      return this.name;
   }

   @NotNull
   public final String component1() {
      return this.id;
   }

   @Nullable
   public final String component2() {
      return this.name;
   }

   @NotNull
   public final IssueType copy(@NotNull String id, @Nullable String name) {
      Intrinsics.checkNotNullParameter(id, "id");
      return new IssueType(id, name);
   }

   // Copies the issue type, keeping the current value for each argument flagged in mask.
   public static IssueType copy$default(IssueType issueType, String id, String name, int mask, Object marker) {
      // Bit 1 keeps the id and bit 2 the name.
      if ((mask & 1) != 0) {
         id = issueType.id;
      }

      if ((mask & 2) != 0) {
         name = issueType.name;
      }

      return issueType.copy(id, name);
   }

   @Override
   @NotNull
   public String toString() {
      return "JIRAIssueType(id=" + this.id + ", name=" + this.name + ")";
   }

   @Override
   public int hashCode() {
      int result = this.id.hashCode();
      // A null name hashes as 0, so two types with the same id and no name hash alike and also
      // compare equal.
      int nameHash = this.name == null ? 0 : this.name.hashCode();

      return result * 31 + nameHash;
   }

   @Override
   public boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof IssueType)) {
         return false;
      } else {
         IssueType otherType = (IssueType)other;
         if (!Intrinsics.areEqual(this.id, otherType.id)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.name, otherType.name);
         }
      }
   }
}
