/*
 * Wraps a single required project key as an immutable value; equality, hashing, printing and copy
 * all rest on that key alone.
 */
package jira2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class Project {
   @NotNull
   public final String key;

   /**
    * The key is null-checked, but any string, including an empty one, is accepted.
    */
   public Project(@NotNull String key) {
      Intrinsics.checkNotNullParameter(key, "key");
      this.key = key;
   }

   @NotNull
   public final String getKey() {
      return this.key;
   }

   @NotNull
   public final Project copy(@NotNull String key) {
      Intrinsics.checkNotNullParameter(key, "key");
      return new Project(key);
   }

   // Copies the project, keeping the current key when it is flagged in mask.
   public static Project copy$default(Project project, String key, int mask, Object marker) {
      // With bit 1 set the current key is kept, so mask 1 returns a copy equal to the source.
      if ((mask & 1) != 0) {
         key = project.key;
      }

      return project.copy(key);
   }

   @Override
   @NotNull
   public String toString() {
      return "JIRAProject(key=" + this.key + ")";
   }

   @Override
   public int hashCode() {
      // Just the key's hash, so two projects with the same key hash and compare alike.
      return this.key.hashCode();
   }

   @Override
   public boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Project)) {
         return false;
      } else {
         Project otherProject = (Project)other;
         return Intrinsics.areEqual(this.key, otherProject.key);
      }
   }

   @NotNull
   public final String getKeyValue() {
      return this.key;
   }
}
