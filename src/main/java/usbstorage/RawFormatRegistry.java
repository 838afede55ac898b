/*
 * Decides whether a file path or extension names a RAW image and which MIME type it maps to. The
 * recognised extensions live in a volatile static set that starts empty and is replaced wholesale
 * by setFormats. Until setFormats is called, isRawFile, isRawExtension and mimeTypeFor treat
 * nothing as RAW. Every lookup passes its input through normalizeExtension, so matching ignores
 * case, surrounding whitespace and one leading dot. The fixed MIME map only supplies types;
 * membership comes from the registered set alone.
 */
package usbstorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SourceDebugExtension({"SMAP\nRawFormatRegistry.kt\nKotlin\n*S Kotlin\n*F\n+ 1 RawFormatRegistry.kt\ncom/example/usb_storage_picker/RawFormatRegistry\n+ 2 _Collections.kt\nkotlin/collections/CollectionsKt___CollectionsKt\n*L\n1#1,77:1\n1549#2:78\n1620#2,3:79\n766#2:82\n857#2,2:83\n*S KotlinDebug\n*F\n+ 1 RawFormatRegistry.kt\ncom/example/usb_storage_picker/RawFormatRegistry\n*L\n29#1:78\n29#1:79,3\n30#1:82\n30#1:83,2\n*E\n"})
public final class RawFormatRegistry {
   // This is bit 0 of the flags argument to shouldTreatAsRaw; when it is set, the path's extension
   // is ignored.
   public static final int FORCE_FLAG = 1;
   @NotNull
   public static final RawFormatRegistry instance = new RawFormatRegistry();
   @NotNull
   public static final Map<String, String> extensionMimeTypes;
   @NotNull
   public static volatile Set<String> extensions;

   // Default-argument bridge: bit 2 of the mask uses no flags.
   public static boolean shouldTreatAsRaw$default(RawFormatRegistry registry, String filePath, int flags, int mask, Object marker) {
      return registry.shouldTreatAsRaw(filePath, (mask & 2) != 0 ? 0 : flags);
   }

   @NotNull
   public final Set<String> withExtraExtensions(@NotNull Set<String> baseExtensions) {
      Intrinsics.checkNotNullParameter(baseExtensions, "baseExtensions");
      // Returns the caller's set itself when nothing is registered, and otherwise a new set
      // holding the union of both.
      if (extensions.isEmpty()) {
         return baseExtensions;
      }
      return SetsKt.plus(baseExtensions, (Iterable<String>)extensions);
   }

   public final String normalizeExtension(String extension) {
      // " .CR2 " becomes "cr2". Only one leading dot is removed, so "..cr2" stays ".cr2".
      String lowered = StringsKt.trim((CharSequence)extension).toString().toLowerCase(Locale.ROOT);
      Intrinsics.checkNotNullExpressionValue(lowered, "this as java.lang.String).toLowerCase(Locale.ROOT)");
      return StringsKt.removePrefix(lowered, (CharSequence)".");
   }

   public final boolean shouldTreatAsRaw(@NotNull String filePath, int flags) {
      Intrinsics.checkNotNullParameter(filePath, "filePath");
      // For example, flags 1 makes "a.jpg" RAW, while flags 2 leaves the answer to the extension.
      return this.isRawFile(filePath) || this.hasForceFlag(flags);
   }

   @Nullable
   public final String mimeTypeFor(@NotNull String extension) {
      Intrinsics.checkNotNullParameter(extension, "extension");
      String normalized = this.normalizeExtension(extension);
      // An extension the registry does not hold gives null, even if it has an entry in the MIME
      // map.
      if (!this.isRawExtension(normalized)) {
         return null;
      } else {
         String mimeType = (String)extensionMimeTypes.get(normalized);
         // Registered extensions that are not in the map fall back to the generic type, e.g. after
         // setFormats(["xyz"]), mimeTypeFor(".XYZ") gives "image/x-raw".
         return mimeType == null ? "image/x-raw" : mimeType;
      }
   }

   public final boolean isRawExtension(@NotNull String extension) {
      Intrinsics.checkNotNullParameter(extension, "extension");
      CharSequence normalized = (CharSequence)this.normalizeExtension(extension);
      // Empty input, including input that normalizes to empty, is rejected before the set lookup.
      return normalized.length() > 0 && extensions.contains(normalized);
   }

   public final boolean isRawFile(@NotNull String filePath) {
      Intrinsics.checkNotNullParameter(filePath, "filePath");
      // Takes the text after the last dot, or empty when the path has none: "trip.v2.NEF" gives
      // "NEF". A dot in a directory name, with none in the file name, yields text containing "/",
      // which matches no extension.
      String extension = StringsKt.substringAfterLast(filePath, '.', "");
      return this.isRawExtension(extension);
   }

   public final boolean hasForceFlag(int flags) {
      return (flags & FORCE_FLAG) != 0;
   }

   // Replaces the registered RAW extensions with the normalized, non-empty entries of the list.
   public final void setFormats(@NotNull List<String> formats) {
      Intrinsics.checkNotNullParameter(formats, "formats");
      List<String> normalized = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(formats, 10));
      for (String format : formats) {
         normalized.add(this.normalizeExtension(format));
      }

      Collection<String> nonEmpty = new ArrayList<>();
      for (String format : normalized) {
         if (format.length() > 0) {
            nonEmpty.add(format);
         }
      }

      // A new LinkedHashSet is assigned rather than the old one mutated, so readers see either the
      // old or the new set whole. Duplicates collapse and first-seen order is kept, e.g. [" .NEF",
      // "", "nef", "CR2"] becomes {nef, cr2}.
      extensions = (Set<String>)CollectionsKt.toCollection(nonEmpty, new LinkedHashSet<>());
   }

   static {
      // Ten fixed extension-to-type pairs, consulted only by mimeTypeFor.
      extensionMimeTypes = MapsKt.mapOf(new Pair[]{TuplesKt.to("raw", "image/x-raw"), TuplesKt.to("arw", "image/x-sony-arw"), TuplesKt.to("cr2", "image/x-canon-cr2"), TuplesKt.to("cr3", "image/x-canon-cr3"), TuplesKt.to("nef", "image/x-nikon-nef"), TuplesKt.to("orf", "image/x-olympus-orf"), TuplesKt.to("rw2", "image/x-panasonic-rw2"), TuplesKt.to("dng", "image/x-adobe-dng"), TuplesKt.to("raf", "image/x-fuji-raf"), TuplesKt.to("srw", "image/x-samsung-srw")});
      extensions = SetsKt.emptySet();
   }
}
