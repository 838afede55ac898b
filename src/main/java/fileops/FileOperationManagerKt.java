/*
 * Resolves a MIME type from a URL. The extension taken from the URL goes first to
 * RawFormatRegistry, then to the platform MIME map, and last to application/octet-stream.
 */
package fileops;

import android.webkit.MimeTypeMap;

import q40.Intrinsics;

public final class FileOperationManagerKt {
   public FileOperationManagerKt() {
   }

   /**
    * Plain alias that returns whatever resolveMimeType returns.
    */
   public static final String mimeTypeFromUrl(String url) {
      return resolveMimeType(url);
   }

   // Registered RAW extensions take precedence over the platform MIME map.
   public static final String resolveMimeType(String url) {
      String extension = MimeTypeMap.getFileExtensionFromUrl(url);
      RawFormatRegistry registry = RawFormatRegistry.INSTANCE;
      Intrinsics.m(extension);
      String rawMime = registry.mimeTypeForRaw(extension);
      if (rawMime != null) {
         return rawMime;
      } else {
         String mimeFromRegistry = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
         // Covers extensions that are neither registered RAW formats nor known to the platform
         // map.
         return mimeFromRegistry == null ? "application/octet-stream" : mimeFromRegistry;
      }
   }
}
