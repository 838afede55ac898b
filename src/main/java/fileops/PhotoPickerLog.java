/*
 * Filters picker log messages and routes them. Each call ends in log, which first asks shouldLog
 * whether the lowercased level, tag and message fit one of five categories: USB events,
 * permissions, scanning, errors or thumbnail transcode completion. Messages that fit none are
 * dropped entirely. Accepted messages go to android.util.Log at their level and, when setSink has
 * installed a sink, also to that sink with a fixed prefix and the tag in brackets. The only shared
 * mutable state is the volatile static sink, which any thread may replace between calls.
 */
package fileops;

import android.util.Log;

import e50.StringsKt;

import java.util.Locale;

import p40.Function3;

import q40.Intrinsics;

import r30.Unit;

import w90.NotNull;
import w90.Nullable;

public final class PhotoPickerLog {
   @NotNull
   public static final String LOG_PREFIX = "【PhotoPicker-Android】";
   @NotNull
   public static final String DEBUG_LEVEL = "d";
   @NotNull
   public static final String DEFAULT_LEVEL = "d";
   /**
    * Optional external receiver for accepted messages. It is volatile so that a sink set on one
    * thread is seen by the threads that log.
    */
   @Nullable
   public static volatile Function3<? super String, ? super String, ? super String, Unit> sink;
   @NotNull
   public static final PhotoPickerLog INSTANCE = new PhotoPickerLog();
   /**
    * Consulted only when the tag is usbdevicemanager or the message mentions
    * deviceeventsstreamhandler. The entries are lowercase because they are tested against the
    * lowercased message.
    */
   @NotNull
   public static final String[] usbKeywords = new String[]{"usb device", "usbdevice", "usb attached", "usb attach", "usb detach", "storagevolume", "storage volume", "broadcastreceiver", "action_media", "media_mounted", "media_unmounted", "media_eject", "scanalldevices", "systemsnapshot", "updatedevices", "removedevicebypath", "checkusbmassstoragedevices", "getstoragevolumes", "connected event", "disconnected event", "statechanged event", "connectionlifecycle", "volume desc", "volume path", "volume mounted", "removable"};
   @NotNull
   public static final String[] permissionKeywords = new String[]{"permission", "saf", "grant", "auth"};
   @NotNull
   public static final String[] scanKeywords = new String[]{"scan", "scanner", "listdirectory", "countdirectorymatches", "directory enumeration", "root probe", "stream", "precount", "batch"};
   /**
    * Lets warnings and lower levels through when they read like failures. Level e passes without
    * this check.
    */
   @NotNull
   public static final String[] errorKeywords = new String[]{"failed", "error", "exception", "missing", "denied", "not initialized", "not found"};

   /**
    * shouldLog hands this an already lowercased message, so the marker text is also lowercase.
    */
   public final boolean isTranscodeMessage(String message) {
      return StringsKt.W2((CharSequence)message, (CharSequence)"thumbnail.transcode.complete", false, 2, (Object)null);
   }

   /**
    * Maps a level letter to a rank regardless of case: e is 3, w is 2, i is 1, and d or any
    * unknown string is 0. For example, W ranks 2 and v ranks 0. Each equals check after a hash
    * match sends a colliding string to 0.
    */
   public final int levelPriority(String level) {
      String lowerLevel = level.toLowerCase(Locale.ROOT);
      Intrinsics.o(lowerLevel, "this as java.lang.String).toLowerCase(Locale.ROOT)");
      switch (lowerLevel.hashCode()) {
         case 101:
            if (lowerLevel.equals("e")) {
               return 3;
            }
            break;
         case 105:
            if (lowerLevel.equals("i")) {
               return 1;
            }
            break;
         case 119:
            if (lowerLevel.equals("w")) {
               return 2;
            }
      }

      return 0;
   }

   /**
    * Compares the ranks from levelPriority, so an unknown level counts the same as d.
    */
   public final boolean isAtLeast(String level, String threshold) {
      return this.levelPriority(level) >= this.levelPriority(threshold);
   }

   /**
    * Builds message (SimpleName: throwableMessage) when the throwable has a usable message.
    * Otherwise only the class name is added: a null-message IOException turns load into load
    * (IOException).
    */
   public final String describeThrowable(String message, Throwable throwable) {
      String throwableMessage = throwable.getMessage();
      return throwableMessage != null && !StringsKt.x3((CharSequence)throwableMessage) ? message + " (" + throwable.getClass().getSimpleName() + ": " + throwableMessage + ")" : message + " (" + throwable.getClass().getSimpleName() + ")";
   }

   // Default-argument bridge: bit 8 of the mask leaves the throwable unset.
   public static void log$default(PhotoPickerLog logger, String level, String tag, String message, Throwable throwable, int mask, Object marker) {
      // Every caller in this class passes mask 8 together with a null throwable. The forced null
      // therefore matches what they already supplied, and marker is ignored.
      if ((mask & 8) != 0) {
         throwable = (Throwable)null;
      }

      logger.log(level, tag, message, throwable);
   }

   /**
    * Runs in this order: filter, platform log, then sink. The throwable reaches android.util.Log
    * as an object but reaches the sink only as text built by describeThrowable.
    */
   public final void log(String level, String tag, String message, Throwable throwable) {
      if (!this.shouldLog(level, tag, message)) {
         return;
      }

      // d ranks 0, so this test holds for every level, and both output steps run whenever
      // shouldLog accepts.
      if (this.isAtLeast(level, "d")) {
         // The switch uses the level as given, not lowercased. Only lowercase e, i and w select
         // Log.e, Log.i and Log.w; anything else, including uppercase E, goes to Log.d. A case
         // whose equals check fails falls through the later cases into the default branch.
         switch (level.hashCode()) {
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

      // The sink receives the level unchanged, the fixed prefix, and "[tag] message". For example,
      // tag Scanner and message scan failed reach the sink as [Scanner] scan failed.
      if (this.isAtLeast(level, "d")) {
         String fullMessage;
         if (throwable != null) {
            fullMessage = this.describeThrowable(message, throwable);
         } else {
            fullMessage = message;
         }

         message = fullMessage;
         // Read once into a local so that a concurrent setSink cannot swap or clear the sink
         // between the null check and the call.
         Function3 currentSink = sink;
         if (currentSink != null) {
            currentSink.T(level, "【PhotoPicker-Android】", "[" + tag + "] " + message);
         }
      }

   }

   // Only USB, permission, scan, error or transcode messages are logged.
   public final boolean shouldLog(String level, String tag, String message) {
      // Lowercasing with Locale.ROOT keeps matching independent of the device locale. The category
      // checks run in order and stop at the first one that matches.
      Locale locale = Locale.ROOT;
      String lowerLevel = level.toLowerCase(locale);
      Intrinsics.o(lowerLevel, "this as java.lang.String).toLowerCase(Locale.ROOT)");
      String lowerTag = tag.toLowerCase(locale);
      Intrinsics.o(lowerTag, "this as java.lang.String).toLowerCase(Locale.ROOT)");
      String lowerMessage = message.toLowerCase(locale);
      Intrinsics.o(lowerMessage, "this as java.lang.String).toLowerCase(Locale.ROOT)");
      return this.isUsbMessage(lowerTag, lowerMessage) || this.isPermissionMessage(lowerMessage) || this.isScanMessage(lowerMessage) || this.isErrorMessage(lowerLevel, lowerMessage) || this.isTranscodeMessage(lowerMessage);
   }

   public final boolean isPermissionMessage(String lowerMessage) {
      for (String keyword : permissionKeywords) {
         if (StringsKt.W2((CharSequence)lowerMessage, (CharSequence)keyword, false, 2, (Object)null)) {
            return true;
         }
      }

      return false;
   }

   /**
    * The USB keywords apply only to one tag or one handler name. A message such as usb attached
    * from another tag, without that handler name, is rejected here, though a later category may
    * still accept it.
    */
   public final boolean isUsbMessage(String lowerTag, String lowerMessage) {
      boolean isDeviceManager = Intrinsics.g(lowerTag, "usbdevicemanager");
      boolean isStreamHandler = StringsKt.W2((CharSequence)lowerMessage, (CharSequence)"deviceeventsstreamhandler", false, 2, (Object)null);
      if (isDeviceManager || isStreamHandler) {
         for (String keyword : usbKeywords) {
            if (StringsKt.W2((CharSequence)lowerMessage, (CharSequence)keyword, false, 2, (Object)null)) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Level e alone is enough; any other level needs an error keyword in the message.
    */
   public final boolean isErrorMessage(String lowerLevel, String lowerMessage) {
      if (Intrinsics.g(lowerLevel, "e")) {
         return true;
      } else {
         for (String keyword : errorKeywords) {
            if (StringsKt.W2((CharSequence)lowerMessage, (CharSequence)keyword, false, 2, (Object)null)) {
               return true;
            }
         }

         return false;
      }
   }

   public final boolean isScanMessage(String lowerMessage) {
      for (String keyword : scanKeywords) {
         if (StringsKt.W2((CharSequence)lowerMessage, (CharSequence)keyword, false, 2, (Object)null)) {
            return true;
         }
      }

      return false;
   }

   /**
    * The four level helpers pass mask 8 and a null throwable, so they never attach a stack trace.
    */
   public final void logDebug(@NotNull String tag, @NotNull String message) {
      Intrinsics.p(tag, "tag");
      Intrinsics.p(message, "message");
      log$default(this, "d", tag, message, (Throwable)null, 8, (Object)null);
   }

   public final void logInfo(@NotNull String tag, @NotNull String message) {
      Intrinsics.p(tag, "tag");
      Intrinsics.p(message, "message");
      log$default(this, "i", tag, message, (Throwable)null, 8, (Object)null);
   }

   public final void logWarning(@NotNull String tag, @NotNull String message) {
      Intrinsics.p(tag, "tag");
      Intrinsics.p(message, "message");
      log$default(this, "w", tag, message, (Throwable)null, 8, (Object)null);
   }

   public final void logError(@NotNull String tag, @NotNull String message) {
      Intrinsics.p(tag, "tag");
      Intrinsics.p(message, "message");
      log$default(this, "e", tag, message, (Throwable)null, 8, (Object)null);
   }

   /**
    * Calls log directly because a throwable is supplied. shouldLog still runs, but level e always
    * passes it.
    */
   public final void logErrorThrowable(@NotNull String tag, @NotNull String message, @NotNull Throwable throwable) {
      Intrinsics.p(tag, "tag");
      Intrinsics.p(message, "message");
      Intrinsics.p(throwable, "throwable");
      this.log("e", tag, message, throwable);
   }

   /**
    * Unlike the error variant, a warning with a throwable is dropped unless its tag or message
    * fits a category.
    */
   public final void logWarningThrowable(@NotNull String tag, @NotNull String message, @NotNull Throwable throwable) {
      Intrinsics.p(tag, "tag");
      Intrinsics.p(message, "message");
      Intrinsics.p(throwable, "throwable");
      this.log("w", tag, message, throwable);
   }

   /**
    * Passing null detaches the sink, and later messages go only to android.util.Log.
    */
   public final void setSink(@Nullable Function3<? super String, ? super String, ? super String, Unit> messageSink) {
      sink = messageSink;
   }
}
