/*
 * Builds a fixed-layout description template with the extra info near the top, device info at the
 * end, and empty sections in between.
 */
package jira2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class DescriptionFormatter {
   @NotNull
   public static final String format(@NotNull String deviceInfo, @NotNull String extraInfo) {
      Intrinsics.checkNotNullParameter(deviceInfo, "deviceInfo");
      Intrinsics.checkNotNullParameter(extraInfo, "extraInfo");
      // trimIndent drops the blank first and last lines; the headings sit in column 0, so no
      // indent is cut from the other lines.
      return StringsKt.trimIndent("\n附加信息：\n" + extraInfo + "\n\n\n前置条件：\n\n\n        \n测试步骤：\n1. \n        \n\n实际结果：\n\n\n        \n预期结果：\n\n\n        \n\n设备信息：\n" + deviceInfo + "\n\n");
   }

   // Uses an empty extra info when it is flagged in mask.
   public static String formatWithDefaults(String deviceInfo, String extraInfo, int mask, Object marker) {
      // Bit 1 is not read, so the device info is always the value passed in.
      return format(deviceInfo, (mask & 2) != 0 ? "" : extraInfo);
   }
}
