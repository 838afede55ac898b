package jira2;

import org.jetbrains.annotations.NotNull;

/**
 * Body of a successful POST issue, read by Gson: the key of the created issue, e.g. "APP-123".
 */
public final class CreateResponse {
   // Empty when the body lacks a key.
   @NotNull
   public String key = "";

   @NotNull
   public final String getKey() {
      return this.key;
   }
}
