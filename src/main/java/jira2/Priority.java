/*
 * Represents a priority as an id and name pair, with five shared constants whose ids run from "1"
 * for HIGHEST to "5" for LOWEST. The fields, the static getters and the Companion all hand back
 * these same instances. Equality is by value, so a Priority built elsewhere with id "3" and name
 * "Medium" equals MEDIUM. mapToJiraPriorityName turns the name into a short label.
 */
package jira2;

import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Priority {
   @NotNull
   public final String id;
   @NotNull
   public final String name;
   /**
    * The constants below repeat these ids as literals, so changing one needs the matching change
    * in the other.
    */
   @NotNull
   public static final String HIGHEST_ID = "1";
   @NotNull
   public static final String HIGH_ID = "2";
   @NotNull
   public static final String MEDIUM_ID = "3";
   @NotNull
   public static final String LOW_ID = "4";
   @NotNull
   public static final String LOWEST_ID = "5";
   /**
    * Companion is created before the five constants, but its getters read them only when called,
    * so they see the finished values.
    */
   @NotNull
   public static final Priority.Companion Companion = new Priority.Companion((DefaultConstructorMarker)null);
   @NotNull
   public static final Priority HIGHEST = new Priority("1", "Highest");
   @NotNull
   public static final Priority HIGH = new Priority("2", "High");
   @NotNull
   public static final Priority MEDIUM = new Priority("3", "Medium");
   @NotNull
   public static final Priority LOW = new Priority("4", "Low");
   @NotNull
   public static final Priority LOWEST = new Priority("5", "Lowest");

   /**
    * Both values are required and null-checked; any strings are accepted, not only the five
    * constant ids.
    */
   public Priority(@NotNull String id, @NotNull String name) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(name, "name");
      this.id = id;
      this.name = name;
   }

   @NotNull
   public final String getId() {
      return this.id;
   }

   @NotNull
   public final String getName() {
      return this.name;
   }

   @NotNull
   public final Priority copy(@NotNull String id, @NotNull String name) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(name, "name");
      return new Priority(id, name);
   }

   // Copies the priority, keeping the current value for each argument flagged in mask.
   public static Priority copy$default(Priority priority, String id, String name, int mask, Object marker) {
      if ((mask & 1) != 0) {
         id = priority.id;
      }

      if ((mask & 2) != 0) {
         name = priority.name;
      }

      return priority.copy(id, name);
   }

   @Override
   @NotNull
   public String toString() {
      return "JIRAPriority(id=" + this.id + ", name=" + this.name + ")";
   }

   @Override
   public int hashCode() {
      return this.id.hashCode() * 31 + this.name.hashCode();
   }

   @Override
   public boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Priority)) {
         return false;
      } else {
         Priority otherPriority = (Priority)other;
         if (!Intrinsics.areEqual(this.id, otherPriority.id)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.name, otherPriority.name);
         }
      }
   }

   // Maps the JIRA priority name to a P0-P4 label; unknown names are returned unchanged.
   @NotNull
   public final String mapToJiraPriorityName() {
      // Locale.ROOT keeps the lower-casing the same under every device locale. Example: the name
      // "HIGH" becomes "high" and maps to P1, while "Critical" matches no case and comes back as
      // "Critical" in its original case.
      String lowerName = this.name.toLowerCase(Locale.ROOT);
      Intrinsics.checkNotNullExpressionValue(lowerName, "toLowerCase(...)");
      // Only the name is read: a Priority with id "1" but name "Low" maps to P3.
      String label = switch(lowerName) {
         case "highest" -> "P0";
         case "high" -> "P1";
         case "medium" -> "P2";
         case "low" -> "P3";
         case "lowest" -> "P4";
         default -> this.name;
      };

      return label;
   }

   /**
    * The static getters return the shared instances, not new ones.
    */
   @NotNull
   public static final Priority getHighest() {
      return HIGHEST;
   }

   @NotNull
   public static final Priority getHigh() {
      return HIGH;
   }

   @NotNull
   public static final Priority getMedium() {
      return MEDIUM;
   }

   @NotNull
   public static final Priority getLow() {
      return LOW;
   }

   @NotNull
   public static final Priority getLowest() {
      return LOWEST;
   }

   /**
    * Same fields as getId and getName.
    */
   @NotNull
   public final String getIdValue() {
      return this.id;
   }

   @NotNull
   public final String getNameValue() {
      return this.name;
   }

   public static final class Companion {
      public Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      @NotNull
      public final Priority getHighest() {
         return Priority.getHighest();
      }

      @NotNull
      public final Priority getHigh() {
         return Priority.getHigh();
      }

      @NotNull
      public final Priority getMedium() {
         return Priority.getMedium();
      }

      @NotNull
      public final Priority getLow() {
         return Priority.getLow();
      }

      @NotNull
      public final Priority getLowest() {
         return Priority.getLowest();
      }
   }
}
