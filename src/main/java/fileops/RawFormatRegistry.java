/*
 * Decides which file extensions count as RAW images and maps them to MIME types. The decision
 * rests on extraExtensions, which setExtraFormats replaces whole after normalizing its input.
 * rawMimeTypes only names the MIME type of an extension that is already accepted. A path can also
 * be marked RAW through RAW_FLAG in a flags value, whatever its extension.
 */
package fileops;

import e50.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import q40.Intrinsics;

import r30.TuplesKt;

import t30.CollectionsKt;
import t30.MapsKt;
import t30.SetsKt;

import w90.NotNull;
import w90.Nullable;

public final class RawFormatRegistry {
   public static final int RAW_FLAG = 1;
   @NotNull
   public static final RawFormatRegistry INSTANCE = new RawFormatRegistry();
   /**
    * Lookup table only. An entry here does not make an extension RAW, so cr2 yields no MIME type
    * until setExtraFormats has added it.
    */
   @NotNull
   public static final Map<String, String> rawMimeTypes = MapsKt.W(TuplesKt.a("raw", "image/x-raw"), TuplesKt.a("arw", "image/x-sony-arw"), TuplesKt.a("cr2", "image/x-canon-cr2"), TuplesKt.a("cr3", "image/x-canon-cr3"), TuplesKt.a("nef", "image/x-nikon-nef"), TuplesKt.a("orf", "image/x-olympus-orf"), TuplesKt.a("rw2", "image/x-panasonic-rw2"), TuplesKt.a("dng", "image/x-adobe-dng"), TuplesKt.a("raf", "image/x-fuji-raf"), TuplesKt.a("srw", "image/x-samsung-srw"));
   @NotNull
   public static volatile Set<String> extraExtensions = SetsKt.k();

   /**
    * Mask bit 2 means the caller left out flags, which then default to 0, so only the extension
    * decides.
    */
   public static boolean productFlavor$default(RawFormatRegistry registry, String filePath, int flags, int mask, Object marker) {
      if ((mask & 2) != 0) {
         flags = 0;
      }

      return registry.isRawPath(filePath, flags);
   }

   @NotNull
   public final Set<String> withExtraExtensions(@NotNull Set<String> baseExtensions) {
      Intrinsics.p(baseExtensions, "baseExtensions");
      // Returns the argument itself when there are no extra extensions, so no merge happens.
      return extraExtensions.isEmpty() ? baseExtensions : SetsKt.D(baseExtensions, extraExtensions);
   }

   // Only registered extensions resolve; unknown ones fall back to the generic RAW type.
   @Nullable
   public final String mimeTypeForRaw(@NotNull String extension) {
      Intrinsics.p(extension, "extension");
      String normalizedExt = this.normalizeExtension(extension);
      // An extension in extraExtensions that is missing from rawMimeTypes gets image/x-raw. One
      // absent from extraExtensions gets null even if rawMimeTypes lists it.
      if (!this.isRawExtension(normalizedExt)) {
         return null;
      } else {
         String mimeType = rawMimeTypes.get(normalizedExt);
         return mimeType == null ? "image/x-raw" : mimeType;
      }
   }

   public final boolean hasRawFlag(int flags) {
      return (flags & 1) != 0;
   }

   public final boolean isRawExtension(@NotNull String extension) {
      Intrinsics.p(extension, "extension");
      CharSequence normalized = this.normalizeExtension(extension);
      return normalized.length() > 0 && extraExtensions.contains(normalized);
   }

   public final boolean isRawFile(@NotNull String filePath) {
      Intrinsics.p(filePath, "filePath");
      String ext = StringsKt.s5(filePath, '.', "");
      return this.isRawExtension(ext);
   }

   public final String normalizeExtension(String ext) {
      // Queries and stored entries pass through this same step, and Locale.ROOT keeps the device
      // locale from changing the result.
      String lowered = StringsKt.G5((CharSequence)ext).toString().toLowerCase(Locale.ROOT);
      Intrinsics.o(lowered, "this as java.lang.String).toLowerCase(Locale.ROOT)");
      return StringsKt.e4(lowered, ".");
   }

   public final boolean isRawPath(@NotNull String filePath, int flags) {
      Intrinsics.p(filePath, "filePath");
      // Either test is enough: a path whose flags include RAW_FLAG is RAW whatever its extension.
      return this.isRawFile(filePath) || this.hasRawFlag(flags);
   }

   public final void setExtraFormats(@NotNull List<String> formats) {
      Intrinsics.p(formats, "formats");
      ArrayList<String> normalized = new ArrayList<>(CollectionsKt.b0(formats, 10));
      Iterator<String> formatIterator = formats.iterator();

      while(formatIterator.hasNext()) {
         normalized.add(this.normalizeExtension(formatIterator.next()));
      }

      Collection<String> nonEmpty = new ArrayList<>();
      Iterator<String> normalizedIterator = normalized.iterator();

      while(normalizedIterator.hasNext()) {
         String item = normalizedIterator.next();
         if (item.length() > 0) {
            nonEmpty.add(item);
         }
      }

      // Assigned only after every entry has been normalized and filtered, so other threads never
      // see a half-built set.
      extraExtensions = CollectionsKt.Q5(nonEmpty, new LinkedHashSet<String>());
   }
}
