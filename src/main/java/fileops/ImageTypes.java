/*
 * Answers two image-type questions: whether a file name carries a RAW extension, which
 * RawFormatRegistry decides, and whether a MIME string is one of three JPEG or PNG constants.
 */
package fileops;

import e50.StringsKt;

import q40.Intrinsics;

import w90.NotNull;
import w90.Nullable;

public final class ImageTypes {
   @NotNull
   public static final ImageTypes INSTANCE = new ImageTypes();

   /**
    * A null name returns false before the registry is ever consulted.
    */
   public final boolean isRawFileName(@Nullable String fileName) {
      if (fileName != null && !StringsKt.x3((CharSequence)fileName)) {
         String ext = StringsKt.s5(fileName, '.', "");
         return RawFormatRegistry.INSTANCE.isRawExtension(ext);
      } else {
         return false;
      }
   }

   public final boolean isStandardImageMime(@Nullable String mime) {
      return Intrinsics.g(mime, "image/jpeg") || Intrinsics.g(mime, "image/jpg") || Intrinsics.g(mime, "image/png");
   }
}
