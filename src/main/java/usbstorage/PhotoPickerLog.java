/*
 * Filters and routes log messages. Each call ends in log, which drops anything shouldLog does not
 * place in a tracked category, writes the rest to Android Logcat and, if a sink is set, forwards
 * it there as well. shouldLog lowercases level, tag and message once and tests them against the
 * keyword arrays, so every category check assumes lowercase input. The sink sits in a volatile
 * static field that can be set or cleared at any time; with none set, output goes only to Logcat.
 * All state is static, so every caller shares one sink and the same filter.
 */
package usbstorage;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;
import kotlin.text.StringsKt;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SourceDebugExtension({"SMAP\nPhotoPickerLog.kt\nKotlin\n*S Kotlin\n*F\n+ 1 PhotoPickerLog.kt\ncom/example/usb_storage_picker/PhotoPickerLog\n+ 2 _Arrays.kt\nkotlin/collections/ArraysKt___ArraysKt\n*L\n1#1,232:1\n12744#2,2:233\n12744#2,2:235\n12744#2,2:237\n12744#2,2:239\n12744#2,2:241\n*S KotlinDebug\n*F\n+ 1 PhotoPickerLog.kt\ncom/example/usb_storage_picker/PhotoPickerLog\n*L\n180#1:233,2\n184#1:235,2\n188#1:237,2\n196#1:239,2\n200#1:241,2\n*E\n"})
public final class PhotoPickerLog {
   @NotNull
   public static final String logPrefix = "【PhotoPicker-Android】";
   @NotNull
   public static final String debugLevel = "d";
   @NotNull
   public static final String debugLevelAlt = "d";
   @Nullable
   public static volatile Function3<? super String, ? super String, ? super String, Unit> logSink;
   @NotNull
   public static final PhotoPickerLog instance = new PhotoPickerLog();
   @NotNull
   public static final String[] usbKeywords = new String[]{"usb device", "usbdevice", "usb attached", "usb attach", "usb detach", "storagevolume", "storage volume", "broadcastreceiver", "action_media", "media_mounted", "media_unmounted", "media_eject", "scanalldevices", "systemsnapshot", "updatedevices", "removedevicebypath", "checkusbmassstoragedevices", "getstoragevolumes", "connected event", "disconnected event", "statechanged event", "connectionlifecycle", "cardreaderconnectiontrace", "volume desc", "volume path", "volume mounted", "removable"};
   @NotNull
   public static final String[] permissionKeywords = new String[]{"permission", "saf", "grant", "auth"};
   @NotNull
   public static final String[] scanKeywords = new String[]{"scan", "scanner", "listdirectory", "countdirectorymatches", "directory enumeration", "root probe", "stream", "precount", "batch"};
   // Any of these substrings keeps a message even at debug or info level, e.g. "file not found"
   // passes shouldLog with level "d".
   @NotNull
   public static final String[] errorKeywords = new String[]{"failed", "error", "exception", "missing", "denied", "not initialized", "not found"};
   @NotNull
   public static final String[] perfKeywords = new String[]{"copyfilestocache.perf"};

   // Default-argument bridge: bit 8 of the mask leaves the throwable out.
   public static void log$default(PhotoPickerLog logger, String level, String tag, String message, Throwable throwable, int mask, Object marker) {
      logger.log(level, tag, message, (mask & 8) != 0 ? null : throwable);
   }

   // Ranks levels case-insensitively: "e" is 3, "w" is 2, "i" is 1, and everything else, including
   // "d", "v" and the empty string, is 0. The switch on hashCode only picks a candidate and equals
   // confirms it, so a string with a colliding hash still falls back to 0.
   public final int levelRank(String level) {
      String normalized = level.toLowerCase(Locale.ROOT);
      Intrinsics.checkNotNullExpressionValue(normalized, "this as java.lang.String).toLowerCase(Locale.ROOT)");
      switch(normalized.hashCode()) {
      case 101:
         if (normalized.equals("e")) {
            return 3;
         }
         break;
      case 105:
         if (normalized.equals("i")) {
            return 1;
         }
         break;
      case 119:
         if (normalized.equals("w")) {
            return 2;
         }
      }

      return 0;
   }

   // Compares ranks, e.g. ("w", "i") gives 2 >= 1, which is true. Because levelRank("d") is 0, the
   // lowest rank, every level passes when checked against "d".
   public final boolean isLevelAtLeast(String level, String minLevel) {
      return levelRank(level) >= levelRank(minLevel);
   }

   // Appends the throwable's simple class name, plus its message when that is non-null and not
   // blank. For example, "copy failed" with an IOException saying "disk full" becomes "copy failed
   // (IOException: disk full)", and with a blank message it becomes "copy failed (IOException)".
   public final String formatMessage(String message, Throwable throwable) {
      String errorDetail = throwable.getMessage();
      return errorDetail != null && !StringsKt.isBlank((CharSequence)errorDetail) ? message + " (" + throwable.getClass().getSimpleName() + ": " + errorDetail + ")" : message + " (" + throwable.getClass().getSimpleName() + ")";
   }

   public final void setLogSink(@Nullable Function3<? super String, ? super String, ? super String, Unit> logSink) {
      PhotoPickerLog.logSink = logSink;
   }

   public final void debug(@NotNull String tag, @NotNull String message) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(message, "message");
      // Debug messages are kept only when their text fits a category in shouldLog; the level alone
      // never admits them.
      this.log("d", tag, message, (Throwable)null);
   }

   // The match is case-sensitive, so it expects the message already lowercased by shouldLog.
   public final boolean isPerfTag(String message) {
      for (String keyword : perfKeywords) {
         if (StringsKt.contains((CharSequence)message, (CharSequence)keyword, false)) {
            return true;
         }
      }

      return false;
   }

   public final void error(@NotNull String tag, @NotNull String message) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(message, "message");
      this.log("e", tag, message, (Throwable)null);
   }

   public final void errorWithThrowable(@NotNull String tag, @NotNull String message, @NotNull Throwable throwable) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(message, "message");
      Intrinsics.checkNotNullParameter(throwable, "throwable");
      this.log("e", tag, message, throwable);
   }

   public final void info(@NotNull String tag, @NotNull String message) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(message, "message");
      this.log("i", tag, message, (Throwable)null);
   }

   // USB events are only recognised for the device manager tag or stream handler messages.
   public final boolean isUsbEvent(String tag, String message) {
      // The tag must equal "usbdevicemanager" exactly, and "UsbDeviceManager" matches only because
      // shouldLog lowercases it first. The stream-handler alternative is a substring test on the
      // message, not the tag.
      boolean isUsbTag = Intrinsics.areEqual(tag, "usbdevicemanager") || StringsKt.contains((CharSequence)message, (CharSequence)"deviceeventsstreamhandler", false);
      if (!isUsbTag) {
         return false;
      } else {
         for (String keyword : usbKeywords) {
            if (StringsKt.contains((CharSequence)message, (CharSequence)keyword, false)) {
               return true;
            }
         }

         return false;
      }
   }

   public final boolean isThumbnailComplete(String message) {
      return StringsKt.contains((CharSequence)message, (CharSequence)"thumbnail.transcode.complete", false);
   }

   public final boolean isErrorMessage(String level, String message) {
      // Every error-level call survives filtering through this branch, whatever its text says.
      if (Intrinsics.areEqual(level, "e")) {
         return true;
      } else {
         for (String keyword : errorKeywords) {
            if (StringsKt.contains((CharSequence)message, (CharSequence)keyword, false)) {
               return true;
            }
         }

         return false;
      }
   }

   // These are plain substring tests, so short keywords also match inside longer words: "unsafe"
   // contains "saf" and "author" contains "auth".
   public final boolean isPermissionTag(String message) {
      for (String keyword : permissionKeywords) {
         if (StringsKt.contains((CharSequence)message, (CharSequence)keyword, false)) {
            return true;
         }
      }

      return false;
   }

   public final boolean isScanTag(String message) {
      for (String keyword : scanKeywords) {
         if (StringsKt.contains((CharSequence)message, (CharSequence)keyword, false)) {
            return true;
         }
      }

      return false;
   }

   public final void log(String level, String tag, String message, Throwable throwable) {
      // Filtering comes first, so a message that fits no category reaches neither Logcat nor the
      // sink.
      if (this.shouldLog(level, tag, message)) {
         if (isLevelAtLeast(level, "d")) {
            // Level matching here is case-sensitive, unlike shouldLog, so only lowercase "e", "i"
            // and "w" reach their Log methods. "E" hashes to 69 and, like "d" or any other string,
            // takes the default Log.d branch. A case whose hash matches but whose equals fails
            // falls through to the next case's test and finally to default.
            switch(level.hashCode()) {
            case 101:
               if (level.equals("e")) {
                  if (throwable != null) {
                     Log.e(tag, message, throwable);
                  } else {
                     Log.e(tag, message);
                  }
                  break;
               }
            case 105:
               if (level.equals("i")) {
                  if (throwable != null) {
                     Log.i(tag, message, throwable);
                  } else {
                     Log.i(tag, message);
                  }
                  break;
               }
            case 119:
               if (level.equals("w")) {
                  if (throwable != null) {
                     Log.w(tag, message, throwable);
                  } else {
                     Log.w(tag, message);
                  }
                  break;
               }
            default:
               if (throwable != null) {
                  Log.d(tag, message, throwable);
               } else {
                  Log.d(tag, message);
               }
            }
         }

         if (isLevelAtLeast(level, "d")) {
            // Logcat receives the throwable itself, but the sink only gets its text, folded into
            // the message by formatMessage.
            String text = throwable != null ? formatMessage(message, throwable) : message;
            // Reading the volatile field once into a local means a setLogSink(null) on another
            // thread between the null check and the call cannot cause a NullPointerException.
            Function3<? super String, ? super String, ? super String, Unit> sink = logSink;
            if (sink != null) {
               // For example, debug with tag "Scanner" and message "scan done" gives the sink
               // ("d", prefix, "[Scanner] scan done").
               sink.invoke(level, "【PhotoPicker-Android】", "[" + tag + "] " + text);
            }
         }
      }
   }

   // Only messages that fall into one of the tracked categories are logged.
   public final boolean shouldLog(String level, String tag, String message) {
      // Lowercasing all three inputs here is what lets every category check use case-sensitive
      // contains against the lowercase keyword arrays.
      String lowerLevel = level.toLowerCase(Locale.ROOT);
      Intrinsics.checkNotNullExpressionValue(lowerLevel, "this as java.lang.String).toLowerCase(Locale.ROOT)");
      String lowerTag = tag.toLowerCase(Locale.ROOT);
      Intrinsics.checkNotNullExpressionValue(lowerTag, "this as java.lang.String).toLowerCase(Locale.ROOT)");
      String lowerMessage = message.toLowerCase(Locale.ROOT);
      Intrinsics.checkNotNullExpressionValue(lowerMessage, "this as java.lang.String).toLowerCase(Locale.ROOT)");
      // Categories are tried in this order with short-circuit ||, so the first match ends the
      // checks.
      return this.isUsbEvent(lowerTag, lowerMessage) || this.isPermissionTag(lowerMessage) || this.isScanTag(lowerMessage) || this.isPerfTag(lowerMessage) || this.isErrorMessage(lowerLevel, lowerMessage) || this.isThumbnailComplete(lowerMessage);
   }

   public final void warn(@NotNull String tag, @NotNull String message) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(message, "message");
      this.log("w", tag, message, (Throwable)null);
   }

   public final void warnWithThrowable(@NotNull String tag, @NotNull String message, @NotNull Throwable throwable) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(message, "message");
      Intrinsics.checkNotNullParameter(throwable, "throwable");
      this.log("w", tag, message, throwable);
   }
}
