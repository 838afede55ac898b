/*
 * Holds one issue found by a search: its key and summary, plus optional status, fix version and
 * sprint values. Only key and summary take part in equals, hashCode and toString, and only they
 * can be replaced through copy. The five optional fields are carried along unchanged. So two
 * results that differ only in status or sprint count as equal.
 */
package jira2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class IssueSearchResult {
   @NotNull
   public final String key;
   @NotNull
   public final String summary;
   // Status, last fix version and sprint: known only when the search asked for those fields.
   @Nullable
   public final String statusName;
   @Nullable
   public final String fixVersionId;
   @Nullable
   public final String fixVersionName;
   @Nullable
   public final String sprintId;
   @Nullable
   public final String sprintName;

   /**
    * Short form for callers that have only key and summary; the five other fields are left null.
    */
   public IssueSearchResult(@NotNull String key, @NotNull String summary) {
      this(key, summary, null, null, null, null, null);
   }

   /**
    * Key and summary are null-checked, while each of the other five may be null on its own.
    */
   public IssueSearchResult(@NotNull String key, @NotNull String summary, @Nullable String statusName, @Nullable String fixVersionId, @Nullable String fixVersionName, @Nullable String sprintId, @Nullable String sprintName) {
      Intrinsics.checkNotNullParameter(key, "key");
      Intrinsics.checkNotNullParameter(summary, "summary");
      this.key = key;
      this.summary = summary;
      this.statusName = statusName;
      this.fixVersionId = fixVersionId;
      this.fixVersionName = fixVersionName;
      this.sprintId = sprintId;
      this.sprintName = sprintName;
   }

   @NotNull
   public final String getKey() {
      return this.key;
   }

   @NotNull
   public final String getSummary() {
      return this.summary;
   }

   @Nullable
   public final String getStatusName() {
      return this.statusName;
   }

   @Nullable
   public final String getFixVersionId() {
      return this.fixVersionId;
   }

   @Nullable
   public final String getFixVersionName() {
      return this.fixVersionName;
   }

   @Nullable
   public final String getSprintId() {
      return this.sprintId;
   }

   @Nullable
   public final String getSprintName() {
      return this.sprintName;
   }

   @NotNull
   public final String component1() {
      return this.key;
   }

   @NotNull
   public final String component2() {
      return this.summary;
   }

   /**
    * Only key and summary can change here; status, fix version and sprint are taken over from this
    * object.
    */
   @NotNull
   public final IssueSearchResult copy(@NotNull String key, @NotNull String summary) {
      Intrinsics.checkNotNullParameter(key, "key");
      Intrinsics.checkNotNullParameter(summary, "summary");
      return new IssueSearchResult(key, summary, this.statusName, this.fixVersionId, this.fixVersionName, this.sprintId, this.sprintName);
   }

   // Copies the result, keeping the current value for each argument flagged in mask.
   public static IssueSearchResult copy$default(IssueSearchResult result, String key, String summary, int mask, Object marker) {
      // Bit 1 keeps the key and bit 2 the summary.
      if ((mask & 1) != 0) {
         key = result.key;
      }

      if ((mask & 2) != 0) {
         summary = result.summary;
      }

      return result.copy(key, summary);
   }

   @Override
   @NotNull
   public String toString() {
      // Only key and summary are printed, even when the other fields are set.
      return "JIRAIssueSearchResult(key=" + this.key + ", summary=" + this.summary + ")";
   }

   @Override
   public int hashCode() {
      // Uses key and summary alone, in step with equals, so results that are equal but differ in
      // the optional fields still hash alike.
      int result = this.key.hashCode();
      result = result * 31 + this.summary.hashCode();
      return result;
   }

   @Override
   public boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof IssueSearchResult)) {
         return false;
      } else {
         IssueSearchResult otherResult = (IssueSearchResult)other;
         if (!Intrinsics.areEqual(this.key, otherResult.key)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.summary, otherResult.summary);
         }
      }
   }
}
