package jira2;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

/**
 * One file attached to a bug report: its name, its bytes and its MIME type. JiraApiService sends
 * each as a "file" part of the multipart upload to issue/{key}/attachments.
 */
public final class Attachment {
   @NotNull
   public final String fileName;
   @NotNull
   public final byte[] bytes;
   @NotNull
   public final String contentType;

   public Attachment(@NotNull String fileName, @NotNull byte[] bytes, @NotNull String contentType) {
      Intrinsics.checkNotNullParameter(fileName, "fileName");
      Intrinsics.checkNotNullParameter(bytes, "bytes");
      Intrinsics.checkNotNullParameter(contentType, "contentType");
      this.fileName = fileName;
      this.bytes = bytes;
      this.contentType = contentType;
   }

   @NotNull
   public final String getFileName() {
      return this.fileName;
   }

   @NotNull
   public final byte[] getBytes() {
      return this.bytes;
   }

   @NotNull
   public final String getContentType() {
      return this.contentType;
   }
}
