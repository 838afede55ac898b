package jira2;

import org.jetbrains.annotations.Nullable;

/**
 * Body of a successful POST issue, read by Gson: the key of the created issue, e.g. "APP-123".
 */
public final class CreateResponse {
   @Nullable
   public String key;

   @Nullable
   public final String getKey() {
      return this.key;
   }
}
