/*
 * Holds one bug report as an immutable value of twelve fields: text fields, logs, an optional
 * screenshot, priority, optional issue type and linked key, attachments, extra field values keyed
 * by string, and optional assignee and crash text. Both the mask-taking constructor and
 * copy$default fill in defaults or current values and then go through the main constructor. That
 * means every instance passes the same null checks. equals and hashCode walk the twelve fields in
 * one fixed order. buildReportText turns the description and crash text into a single report
 * string.
 */
package jira2;

import android.graphics.Bitmap;

import com.example.flutter_garvira_plugin_impl.garvira_plugin.bugreporter.model.Attachment;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Fields are public and final, but the list and map are stored as the references passed in, so if
 * they are mutable, changes made through the caller's references show up here too.
 */
public final class BugInfo {
   @NotNull
   public final String title;
   @NotNull
   public final String description;
   @NotNull
   public final String deviceInfo;
   @NotNull
   public final String logs;
   /**
    * May be null; equals compares it through Bitmap's own equals, and hashCode uses 0 when it is
    * null.
    */
   @Nullable
   public final Bitmap screenshot;
   @NotNull
   public final Priority priority;
   @Nullable
   public final IssueType issueType;
   @Nullable
   public final String linkedIssueKey;
   /**
    * The defaulting constructor puts an empty list here when mask bit 256 is set.
    */
   @NotNull
   public final List<Attachment> attachments;
   /**
    * equals compares these maps entry by entry through Map.equals, so two reports with the same
    * keys and equal values match even if the map classes differ.
    */
   @NotNull
   public final Map<String, JiraFieldValue> dynamicFieldValues;
   @Nullable
   public final String assigneeAccountId;
   @Nullable
   public final String crashInfo;

   /**
    * Only the seven non-null parameters are checked, and each check throws before any field is
    * set. screenshot, issueType, linkedIssueKey, assigneeAccountId and crashInfo may be null.
    */
   public BugInfo(@NotNull String title, @NotNull String description, @NotNull String deviceInfo, @NotNull String logs, @Nullable Bitmap screenshot, @NotNull Priority priority, @Nullable IssueType issueType, @Nullable String linkedIssueKey, @NotNull List<Attachment> attachments, @NotNull Map<String, JiraFieldValue> dynamicFieldValues, @Nullable String assigneeAccountId, @Nullable String crashInfo) {
      Intrinsics.checkNotNullParameter(title, "title");
      Intrinsics.checkNotNullParameter(description, "description");
      Intrinsics.checkNotNullParameter(deviceInfo, "deviceInfo");
      Intrinsics.checkNotNullParameter(logs, "logs");
      Intrinsics.checkNotNullParameter(priority, "priority");
      Intrinsics.checkNotNullParameter(attachments, "attachments");
      Intrinsics.checkNotNullParameter(dynamicFieldValues, "dynamicFieldValues");
      this.title = title;
      this.description = description;
      this.deviceInfo = deviceInfo;
      this.logs = logs;
      this.screenshot = screenshot;
      this.priority = priority;
      this.issueType = issueType;
      this.linkedIssueKey = linkedIssueKey;
      this.attachments = attachments;
      this.dynamicFieldValues = dynamicFieldValues;
      this.assigneeAccountId = assigneeAccountId;
      this.crashInfo = crashInfo;
   }

   // Fills in the defaults for the optional parameters flagged in mask.
   public BugInfo(String title, String description, String deviceInfo, String logs, Bitmap screenshot, Priority priority, IssueType issueType, String linkedIssueKey, List attachments, Map dynamicFieldValues, String assigneeAccountId, String crashInfo, int mask, DefaultConstructorMarker marker) {
      // Bits 1 to 32 are not read, so the first six values always pass straight through and still
      // face the null checks. Bit 64 clears the issue type, 128 the linked key, 256 and 512 give
      // an empty list and empty map, and 1024 and 2048 clear the assignee and crash text. Example:
      // mask 768 keeps the given issue type but replaces attachments and field values with empty
      // ones.
      this(title, description, deviceInfo, logs, screenshot, priority, (mask & 64) != 0 ? null : issueType, (mask & 128) != 0 ? null : linkedIssueKey, (mask & 256) != 0 ? CollectionsKt.emptyList() : attachments, (mask & 512) != 0 ? MapsKt.emptyMap() : dynamicFieldValues, (mask & 1024) != 0 ? null : assigneeAccountId, (mask & 2048) != 0 ? null : crashInfo);
   }

   /**
    * Each accessor returns the stored field itself, not a copy.
    */
   @NotNull
   public final String getTitle() {
      return this.title;
   }

   @NotNull
   public final String getDescription() {
      return this.description;
   }

   @NotNull
   public final String getDeviceInfo() {
      return this.deviceInfo;
   }

   @NotNull
   public final String getLogs() {
      return this.logs;
   }

   @Nullable
   public final Bitmap getScreenshot() {
      return this.screenshot;
   }

   @NotNull
   public final Priority getPriority() {
      return this.priority;
   }

   @Nullable
   public final IssueType getIssueType() {
      return this.issueType;
   }

   @Nullable
   public final String getLinkedIssueKey() {
      return this.linkedIssueKey;
   }

   @NotNull
   public final List<Attachment> getAttachments() {
      return this.attachments;
   }

   @NotNull
   public final Map<String, JiraFieldValue> getDynamicFieldValues() {
      return this.dynamicFieldValues;
   }

   @Nullable
   public final String getAssigneeAccountId() {
      return this.assigneeAccountId;
   }

   @Nullable
   public final String getCrashInfo() {
      return this.crashInfo;
   }

   /**
    * Builds a new instance from exactly the given values and reads nothing from this object, so a
    * caller who wants to keep a value must pass it in, as copy$default does.
    */
   @NotNull
   public final BugInfo copy(@NotNull String title, @NotNull String description, @NotNull String deviceInfo, @NotNull String logs, @Nullable Bitmap screenshot, @NotNull Priority priority, @Nullable IssueType issueType, @Nullable String linkedIssueKey, @NotNull List<Attachment> attachments, @NotNull Map<String, JiraFieldValue> dynamicFieldValues, @Nullable String assigneeAccountId, @Nullable String crashInfo) {
      Intrinsics.checkNotNullParameter(title, "title");
      Intrinsics.checkNotNullParameter(description, "description");
      Intrinsics.checkNotNullParameter(deviceInfo, "deviceInfo");
      Intrinsics.checkNotNullParameter(logs, "logs");
      Intrinsics.checkNotNullParameter(priority, "priority");
      Intrinsics.checkNotNullParameter(attachments, "attachments");
      Intrinsics.checkNotNullParameter(dynamicFieldValues, "dynamicFieldValues");
      return new BugInfo(title, description, deviceInfo, logs, screenshot, priority, issueType, linkedIssueKey, attachments, dynamicFieldValues, assigneeAccountId, crashInfo);
   }

   // Copies the bug info, keeping the current value for each argument flagged in mask.
   public static BugInfo copy$default(BugInfo bugInfo, String title, String description, String deviceInfo, String logs, Bitmap screenshot, Priority priority, IssueType issueType, String linkedIssueKey, List attachments, Map dynamicFieldValues, String assigneeAccountId, String crashInfo, int mask, Object marker) {
      // Bit n of the mask (1, 2, 4 up to 2048) matches the n-th parameter in declaration order.
      // Example: to change only the priority, set every bit but 32, that is 4095 - 32 = 4063, and
      // every other value is taken from bugInfo.
      if ((mask & 1) != 0) {
         title = bugInfo.title;
      }

      if ((mask & 2) != 0) {
         description = bugInfo.description;
      }

      if ((mask & 4) != 0) {
         deviceInfo = bugInfo.deviceInfo;
      }

      if ((mask & 8) != 0) {
         logs = bugInfo.logs;
      }

      if ((mask & 16) != 0) {
         screenshot = bugInfo.screenshot;
      }

      if ((mask & 32) != 0) {
         priority = bugInfo.priority;
      }

      if ((mask & 64) != 0) {
         issueType = bugInfo.issueType;
      }

      if ((mask & 128) != 0) {
         linkedIssueKey = bugInfo.linkedIssueKey;
      }

      // The attachment list and field map are then shared with the source instance, not copied.
      if ((mask & 256) != 0) {
         attachments = bugInfo.attachments;
      }

      if ((mask & 512) != 0) {
         dynamicFieldValues = bugInfo.dynamicFieldValues;
      }

      if ((mask & 1024) != 0) {
         assigneeAccountId = bugInfo.assigneeAccountId;
      }

      if ((mask & 2048) != 0) {
         crashInfo = bugInfo.crashInfo;
      }

      // copy re-runs the null checks, so a null passed for an unflagged non-null parameter still
      // throws here.
      return bugInfo.copy(title, description, deviceInfo, logs, screenshot, priority, issueType, linkedIssueKey, attachments, dynamicFieldValues, assigneeAccountId, crashInfo);
   }

   @Override
   @NotNull
   public String toString() {
      // Every field is written out, including the full logs and the screenshot's own toString, so
      // the result grows with the size of the logs.
      String title = this.title;
      String description = this.description;
      String deviceInfo = this.deviceInfo;
      String logs = this.logs;
      Bitmap screenshot = this.screenshot;
      Priority priority = this.priority;
      IssueType issueType = this.issueType;
      String linkedIssueKey = this.linkedIssueKey;
      List attachments = this.attachments;
      Map dynamicFieldValues = this.dynamicFieldValues;
      String assigneeAccountId = this.assigneeAccountId;
      String crashInfo = this.crashInfo;
      return "BugInfo(title=" + title + ", description=" + description + ", deviceInfo=" + deviceInfo + ", logs=" + logs + ", screenshot=" + screenshot + ", priority=" + priority + ", issueType=" + issueType + ", linkedIssueKey=" + linkedIssueKey + ", attachments=" + attachments + ", dynamicFieldValues=" + dynamicFieldValues + ", assigneeAccountId=" + assigneeAccountId + ", crashInfo=" + crashInfo + ")";
   }

   @Override
   public int hashCode() {
      // Folds the fields in declaration order with the usual multiply-by-31 step, using 0 for each
      // null field. Equal instances therefore give equal hashes. Integer overflow simply wraps
      // around.
      int result = this.title.hashCode();
      result = result * 31 + this.description.hashCode();
      result = result * 31 + this.deviceInfo.hashCode();
      result = result * 31 + this.logs.hashCode();
      // Stays 0 unless crashInfo is non-null, the same rule used for the other nullable fields.
      int crashInfoHash = 0;
      int hash = result * 31;
      int screenshotHash;
      if (this.screenshot == null) {
         screenshotHash = 0;
      } else {
         screenshotHash = this.screenshot.hashCode();
      }

      hash = (hash + screenshotHash) * 31 + this.priority.hashCode();
      int issueTypeHash;
      if (this.issueType == null) {
         issueTypeHash = 0;
      } else {
         issueTypeHash = this.issueType.hashCode();
      }

      hash = (hash + issueTypeHash) * 31;
      int linkedIssueKeyHash;
      if (this.linkedIssueKey == null) {
         linkedIssueKeyHash = 0;
      } else {
         linkedIssueKeyHash = this.linkedIssueKey.hashCode();
      }

      hash = (hash + linkedIssueKeyHash) * 31 + this.attachments.hashCode();
      int fieldValuesHash = this.dynamicFieldValues.hashCode();
      // prime holds the same 31 used in the other steps. The last two steps work out to (h * 31 +
      // assigneeHash) * 31 + crashInfoHash.
      byte prime = 31;
      int hashWithFields = hash * 31 + fieldValuesHash;
      String assigneeAccountId = this.assigneeAccountId;
      int assigneeHash;
      if (assigneeAccountId == null) {
         assigneeHash = 0;
      } else {
         assigneeHash = assigneeAccountId.hashCode();
      }

      hashWithFields = (hashWithFields * prime + assigneeHash) * 31;
      String crashInfo = this.crashInfo;
      if (crashInfo != null) {
         crashInfoHash = crashInfo.hashCode();
      }

      return hashWithFields + crashInfoHash;
   }

   @Override
   public boolean equals(@Nullable Object other) {
      // Checks the fields in the same order as hashCode and stops at the first mismatch.
      // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals on the first
      // value.
      if (this == other) {
         return true;
      } else if (!(other instanceof BugInfo)) {
         return false;
      } else {
         BugInfo otherInfo = (BugInfo)other;
         if (!Intrinsics.areEqual(this.title, otherInfo.title)) {
            return false;
         } else if (!Intrinsics.areEqual(this.description, otherInfo.description)) {
            return false;
         } else if (!Intrinsics.areEqual(this.deviceInfo, otherInfo.deviceInfo)) {
            return false;
         } else if (!Intrinsics.areEqual(this.logs, otherInfo.logs)) {
            return false;
         } else if (!Intrinsics.areEqual(this.screenshot, otherInfo.screenshot)) {
            return false;
         } else if (!Intrinsics.areEqual(this.priority, otherInfo.priority)) {
            return false;
         } else if (!Intrinsics.areEqual(this.issueType, otherInfo.issueType)) {
            return false;
         } else if (!Intrinsics.areEqual(this.linkedIssueKey, otherInfo.linkedIssueKey)) {
            return false;
         } else if (!Intrinsics.areEqual(this.attachments, otherInfo.attachments)) {
            return false;
         } else if (!Intrinsics.areEqual(this.dynamicFieldValues, otherInfo.dynamicFieldValues)) {
            return false;
         } else if (!Intrinsics.areEqual(this.assigneeAccountId, otherInfo.assigneeAccountId)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.crashInfo, otherInfo.crashInfo);
         }
      }
   }

   // Builds the issue text: the trimmed description, a note on the attached logs,
   // the crash section when crash info is present, and a trailing tag.
   @NotNull
   public final String buildReportText() {
      StringBuilder sb = new StringBuilder();
      String text = this.description;
      // Surrounding whitespace is dropped, so a description of only spaces leaves the report
      // starting with the newlines that follow.
      text = StringsKt.trim(text).toString();
      sb.append(text);
      // Each append result is null-checked only for Kotlin's sake; StringBuilder.append returns
      // the builder itself, so these checks do not throw.
      Intrinsics.checkNotNullExpressionValue(sb.append('\n'), "append('\\n')");
      Intrinsics.checkNotNullExpressionValue(sb.append('\n'), "append('\\n')");
      // A fixed heading line and then a fixed note line; both are written whatever the logs field
      // holds, and the logs text itself is never put into the report.
      Intrinsics.checkNotNullExpressionValue(sb.append("\u6280\u672f\u65e5\u5fd7\uff1a"), "append(...)");
      Intrinsics.checkNotNullExpressionValue(sb.append('\n'), "append('\\n')");
      Intrinsics.checkNotNullExpressionValue(sb.append("见附件日志文件"), "append(...)");
      Intrinsics.checkNotNullExpressionValue(sb.append('\n'), "append('\\n')");
      // Crash text is trimmed and treated as absent when it is null or trims to empty. Example: a
      // value of two spaces and a newline trims to empty and skips the section, while " NPE at
      // main " adds "NPE at main".
      text = this.crashInfo;
      String trimmedCrashInfo;
      if (text != null) {
         trimmedCrashInfo = StringsKt.trim(text).toString();
      } else {
         trimmedCrashInfo = null;
      }

      String crashText = trimmedCrashInfo;
      if (trimmedCrashInfo != null) {
         if (trimmedCrashInfo.length() == 0) {
            crashText = null;
         }
      }

      // The crash section is a blank line, a banner line, the trimmed crash text and a newline,
      // placed after the note line.
      if (crashText != null) {
         Intrinsics.checkNotNullExpressionValue(sb.append('\n'), "append('\\n')");
         Intrinsics.checkNotNullExpressionValue(sb.append("========== 崩溃信息 =========="), "append(...)");
         Intrinsics.checkNotNullExpressionValue(sb.append('\n'), "append('\\n')");
         Intrinsics.checkNotNullExpressionValue(sb.append(crashText), "append(...)");
         Intrinsics.checkNotNullExpressionValue(sb.append('\n'), "append('\\n')");
      }

      // The closing tag always comes last after a blank line, so every report ends with a newline.
      Intrinsics.checkNotNullExpressionValue(sb.append('\n'), "append('\\n')");
      Intrinsics.checkNotNullExpressionValue(sb.append("[Bug Reporter]"), "append(...)");
      Intrinsics.checkNotNullExpressionValue(sb.append('\n'), "append('\\n')");
      String report = sb.toString();
      Intrinsics.checkNotNullExpressionValue(report, "toString(...)");
      return report;
   }

   /**
    * These Value accessors return the same fields as the plain getters above. getAttachmentList
    * and getDynamicFieldValuesMap likewise return the stored list and map.
    */
   @NotNull
   public final String getTitleValue() {
      return this.title;
   }

   @NotNull
   public final String getDescriptionValue() {
      return this.description;
   }

   @NotNull
   public final String getDeviceInfoValue() {
      return this.deviceInfo;
   }

   @NotNull
   public final String getLogsValue() {
      return this.logs;
   }

   @Nullable
   public final Bitmap getScreenshotValue() {
      return this.screenshot;
   }

   @NotNull
   public final Priority getPriorityValue() {
      return this.priority;
   }

   @Nullable
   public final IssueType getIssueTypeValue() {
      return this.issueType;
   }

   @Nullable
   public final String getLinkedIssueKeyValue() {
      return this.linkedIssueKey;
   }

   @NotNull
   public final List<Attachment> getAttachmentList() {
      return this.attachments;
   }

   @NotNull
   public final Map<String, JiraFieldValue> getDynamicFieldValuesMap() {
      return this.dynamicFieldValues;
   }

   @Nullable
   public final String getAssigneeAccountIdValue() {
      return this.assigneeAccountId;
   }

   @Nullable
   public final String getCrashInfoValue() {
      return this.crashInfo;
   }
}
