/*
 * Tracks one send or receive between this device and another. Its identity fields are final, while
 * status, progress, byte count, error text, completion time, local path and text content change
 * through setters as the transfer runs. isActive and isFinished sort status values into running
 * and ended groups, and toMap gives a flat map. toJson and Companion.fromJson store and restore
 * every field under the same keys. copy, copy$default and the masked constructor build variants
 * with defaults, and equals and hashCode compare all sixteen fields, including the mutable ones.
 */
package app.remote;

import java.util.Map;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TransferTask {
   @NotNull
   public final String taskId;
   @NotNull
   public final TransferType type;
   @NotNull
   public final TransferDirection direction;
   @NotNull
   public final String deviceId;
   @NotNull
   public final String deviceName;
   @Nullable
   public final String name;
   public final long size;
   @NotNull
   public final String mimeType;
   /**
    * Mutable through setStatus. It is pending when defaulted by the masked constructor or missing
    * from JSON.
    */
   @NotNull
   public TransferStatus status;
   /**
    * Stored exactly as set; nothing in this class keeps it in step with bytesTransferred or size.
    */
   public double progress;
   public long bytesTransferred;
   @Nullable
   public String errorMessage;
   /**
    * Defaults to the time of construction, both in the masked constructor and in fromJson when the
    * key is missing.
    */
   public final long createdAt;
   /**
    * Boxed so it can be null. toJson omits the key when it is null, and fromJson gives null back
    * when the key is absent.
    */
   @Nullable
   public Long completedAt;
   @Nullable
   public String localPath;
   @Nullable
   public String textContent;
   /**
    * Shared stateless instance through which fromJson is reached.
    */
   @NotNull
   public static final TransferTask.Companion Companion = new TransferTask.Companion((DefaultConstructorMarker) null);

   /**
    * The parameter id is stored as taskId. The seven non-null parameters are checked and throw
    * naming the parameter; name, errorMessage, completedAt, localPath and textContent may be null.
    */
   public TransferTask(@NotNull String id, @NotNull TransferType type, @NotNull TransferDirection direction, @NotNull String deviceId, @NotNull String deviceName, @Nullable String name, long size, @NotNull String mimeType, @NotNull TransferStatus status, double progress, long bytesTransferred, @Nullable String errorMessage, long createdAt, @Nullable Long completedAt, @Nullable String localPath, @Nullable String textContent) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(type, "type");
      Intrinsics.checkNotNullParameter(direction, "direction");
      Intrinsics.checkNotNullParameter(deviceId, "deviceId");
      Intrinsics.checkNotNullParameter(deviceName, "deviceName");
      Intrinsics.checkNotNullParameter(mimeType, "mimeType");
      Intrinsics.checkNotNullParameter(status, "status");
      this.taskId = id;
      this.type = type;
      this.direction = direction;
      this.deviceId = deviceId;
      this.deviceName = deviceName;
      this.name = name;
      this.size = size;
      this.mimeType = mimeType;
      this.status = status;
      this.progress = progress;
      this.bytesTransferred = bytesTransferred;
      this.errorMessage = errorMessage;
      this.createdAt = createdAt;
      this.completedAt = completedAt;
      this.localPath = localPath;
      this.textContent = textContent;
   }

   @NotNull
   public final String getTaskId() {
      return this.taskId;
   }

   @NotNull
   public final TransferType getType() {
      return this.type;
   }

   @NotNull
   public final TransferDirection getDirection() {
      return this.direction;
   }

   @NotNull
   public final String getDeviceId() {
      return this.deviceId;
   }

   @NotNull
   public final String getDeviceName() {
      return this.deviceName;
   }

   @Nullable
   public final String getName() {
      return this.name;
   }

   public final long getSize() {
      return this.size;
   }

   @NotNull
   public final String getMimeType() {
      return this.mimeType;
   }

   @NotNull
   public final TransferStatus getStatus() {
      return this.status;
   }

   public final double getProgress() {
      return this.progress;
   }

   public final long getBytesTransferred() {
      return this.bytesTransferred;
   }

   @Nullable
   public final String getErrorMessage() {
      return this.errorMessage;
   }

   public final long getCreatedAt() {
      return this.createdAt;
   }

   @Nullable
   public final Long getCompletedAt() {
      return this.completedAt;
   }

   @Nullable
   public final String getLocalPath() {
      return this.localPath;
   }

   @Nullable
   public final String getTextContent() {
      return this.textContent;
   }

   /**
    * Builds a fresh task from the arguments alone; copy$default supplies the values kept from an
    * existing task.
    */
   @NotNull
   public final TransferTask copy(@NotNull String id, @NotNull TransferType type, @NotNull TransferDirection direction, @NotNull String deviceId, @NotNull String deviceName, @Nullable String name, long size, @NotNull String mimeType, @NotNull TransferStatus status, double progress, long bytesTransferred, @Nullable String errorMessage, long createdAt, @Nullable Long completedAt, @Nullable String localPath, @Nullable String textContent) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(type, "type");
      Intrinsics.checkNotNullParameter(direction, "direction");
      Intrinsics.checkNotNullParameter(deviceId, "deviceId");
      Intrinsics.checkNotNullParameter(deviceName, "deviceName");
      Intrinsics.checkNotNullParameter(mimeType, "mimeType");
      Intrinsics.checkNotNullParameter(status, "status");
      return new TransferTask(id, type, direction, deviceId, deviceName, name, size, mimeType, status, progress, bytesTransferred, errorMessage, createdAt, completedAt, localPath, textContent);
   }

   // Copy with default arguments: each set bit in mask keeps the source's value for that parameter.
   public static TransferTask copy$default(TransferTask source, String id, TransferType type, TransferDirection direction, String deviceId, String deviceName, String name, long size, String mimeType, TransferStatus status, double progress, long bytesTransferred, String errorMessage, long createdAt, Long completedAt, String localPath, String textContent, int mask, Object marker) {
      // Bit n corresponds to the (n+1)th parameter. For example, mask 64767 (65535 minus 256 and
      // 512) keeps everything except status and progress, giving a copy with a new status and
      // progress value.
      if ((mask & 1) != 0) {
         id = source.taskId;
      }

      if ((mask & 2) != 0) {
         type = source.type;
      }

      if ((mask & 4) != 0) {
         direction = source.direction;
      }

      if ((mask & 8) != 0) {
         deviceId = source.deviceId;
      }

      if ((mask & 16) != 0) {
         deviceName = source.deviceName;
      }

      if ((mask & 32) != 0) {
         name = source.name;
      }

      if ((mask & 64) != 0) {
         size = source.size;
      }

      if ((mask & 128) != 0) {
         mimeType = source.mimeType;
      }

      if ((mask & 256) != 0) {
         status = source.status;
      }

      if ((mask & 512) != 0) {
         progress = source.progress;
      }

      if ((mask & 1024) != 0) {
         bytesTransferred = source.bytesTransferred;
      }

      if ((mask & 2048) != 0) {
         errorMessage = source.errorMessage;
      }

      if ((mask & 4096) != 0) {
         createdAt = source.createdAt;
      }

      if ((mask & 8192) != 0) {
         completedAt = source.completedAt;
      }

      if ((mask & 16384) != 0) {
         localPath = source.localPath;
      }

      if ((mask & 32768) != 0) {
         textContent = source.textContent;
      }

      return source.copy(id, type, direction, deviceId, deviceName, name, size, mimeType, status, progress, bytesTransferred, errorMessage, createdAt, completedAt, localPath, textContent);
   }

   @NotNull
   public String toString() {
      return "TransferTask(id=" + this.taskId + ", type=" + this.type + ", direction=" + this.direction + ", deviceId=" + this.deviceId + ", deviceName=" + this.deviceName + ", name=" + this.name + ", size=" + this.size + ", mimeType=" + this.mimeType + ", status=" + this.status + ", progress=" + this.progress + ", bytesTransferred=" + this.bytesTransferred + ", errorMessage=" + this.errorMessage + ", createdAt=" + this.createdAt + ", completedAt=" + this.completedAt + ", localPath=" + this.localPath + ", textContent=" + this.textContent + ")";
   }

   /**
    * Covers the mutable fields too, so the hash changes after any setter call. A task must not be
    * changed while it sits as a key in a hash-based map or set, or it can no longer be found
    * there.
    */
   public int hashCode() {
      int result = this.taskId.hashCode();
      result = result * 31 + this.type.hashCode();
      result = result * 31 + this.direction.hashCode();
      result = result * 31 + this.deviceId.hashCode();
      result = result * 31 + this.deviceName.hashCode();
      result = result * 31 + (this.name == null ? 0 : this.name.hashCode());
      result = result * 31 + Long.hashCode(this.size);
      result = result * 31 + this.mimeType.hashCode();
      result = result * 31 + this.status.hashCode();
      result = result * 31 + Double.hashCode(this.progress);
      result = result * 31 + Long.hashCode(this.bytesTransferred);
      result = result * 31 + (this.errorMessage == null ? 0 : this.errorMessage.hashCode());
      result = result * 31 + Long.hashCode(this.createdAt);
      result = result * 31 + (this.completedAt == null ? 0 : this.completedAt.hashCode());
      result = result * 31 + (this.localPath == null ? 0 : this.localPath.hashCode());
      result = result * 31 + (this.textContent == null ? 0 : this.textContent.hashCode());
      return result;
   }

   public boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof TransferTask)) {
         return false;
      } else {
         TransferTask that = (TransferTask)other;
         if (!Intrinsics.areEqual(this.taskId, that.taskId)) {
            return false;
         } else if (this.type != that.type) {
            return false;
         } else if (this.direction != that.direction) {
            return false;
         } else if (!Intrinsics.areEqual(this.deviceId, that.deviceId)) {
            return false;
         } else if (!Intrinsics.areEqual(this.deviceName, that.deviceName)) {
            return false;
         } else if (!Intrinsics.areEqual(this.name, that.name)) {
            return false;
         } else if (this.size != that.size) {
            return false;
         } else if (!Intrinsics.areEqual(this.mimeType, that.mimeType)) {
            return false;
         } else if (this.status != that.status) {
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which
            // matches Double.hashCode and keeps equals consistent with the hash.
            return false;
         } else if (Double.compare(this.progress, that.progress) != 0) {
            return false;
         } else if (this.bytesTransferred != that.bytesTransferred) {
            return false;
         } else if (!Intrinsics.areEqual(this.errorMessage, that.errorMessage)) {
            return false;
         } else if (this.createdAt != that.createdAt) {
            return false;
         } else if (!Intrinsics.areEqual(this.completedAt, that.completedAt)) {
            return false;
         } else if (!Intrinsics.areEqual(this.localPath, that.localPath)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.textContent, that.textContent);
         }
      }
   }

   /**
    * The getters from here through getTransferStatus only return existing fields under other
    * names, with no added logic.
    */
   @Nullable
   public final String getFileName() {
      return this.name;
   }

   public final long getTransferredBytes() {
      return this.bytesTransferred;
   }

   @NotNull
   public final TransferType getTaskType() {
      return this.type;
   }

   @NotNull
   public final String getTaskKey() {
      return this.taskId;
   }

   @NotNull
   public final String getRemoteName() {
      return this.deviceName;
   }

   @NotNull
   public final String getRemoteDeviceId() {
      return this.deviceId;
   }

   @Nullable
   public final String getErrorText() {
      return this.errorMessage;
   }

   public final long getStartedAt() {
      return this.createdAt;
   }

   @Nullable
   public final Long getCompletedAtOrNull() {
      return this.completedAt;
   }

   public final double getProgressRatio() {
      return this.progress;
   }

   @Nullable
   public final String getTextPayload() {
      return this.textContent;
   }

   @NotNull
   public final TransferDirection getDirectionAlias() {
      return this.direction;
   }

   @Nullable
   public final String getLocalFile() {
      return this.localPath;
   }

   public final long getFileSize() {
      return this.size;
   }

   @NotNull
   public final String getContentType() {
      return this.mimeType;
   }

   @NotNull
   public final TransferStatus getTransferStatus() {
      return this.status;
   }

   /**
    * True for pending, accepted and inProgress. This set shares no value with isFinished, so no
    * task is both active and finished.
    */
   public final boolean isActive() {
      return this.status == TransferStatus.pending || this.status == TransferStatus.accepted || this.status == TransferStatus.inProgress;
   }

   /**
    * True for completed, failed, cancelled and rejected. For example, a failed task is finished
    * and not active, and setting completedAt alone does not change this result, because only
    * status is checked.
    */
   public final boolean isFinished() {
      return this.status == TransferStatus.completed || this.status == TransferStatus.failed || this.status == TransferStatus.cancelled || this.status == TransferStatus.rejected;
   }

   /**
    * Enums are written as constant names, matching toJson, and null fields stay in the map as null
    * values rather than being dropped.
    */
   @NotNull
   public final Map<String, Object> toMap() {
      return MapsKt.mapOf(TuplesKt.to("id", this.taskId), TuplesKt.to("type", this.type.name()), TuplesKt.to("direction", this.direction.name()), TuplesKt.to("deviceId", this.deviceId), TuplesKt.to("deviceName", this.deviceName), TuplesKt.to("name", this.name), TuplesKt.to("size", this.size), TuplesKt.to("mimeType", this.mimeType), TuplesKt.to("status", this.status.name()), TuplesKt.to("progress", this.progress), TuplesKt.to("bytesTransferred", this.bytesTransferred), TuplesKt.to("errorMessage", this.errorMessage), TuplesKt.to("createdAt", this.createdAt), TuplesKt.to("completedAt", this.completedAt), TuplesKt.to("localPath", this.localPath), TuplesKt.to("textContent", this.textContent));
   }

   /**
    * put with a null value removes the key, so null fields are simply absent and come back as null
    * through fromJson. put with a double throws JSONException for NaN or infinite progress, and
    * the catch passes that exception on unchanged.
    */
   @NotNull
   public final JSONObject toJson() {
      try {
         JSONObject obj = new JSONObject();
         obj.put("id", this.taskId);
         obj.put("type", this.type.name());
         obj.put("direction", this.direction.name());
         obj.put("deviceId", this.deviceId);
         obj.put("deviceName", this.deviceName);
         obj.put("name", this.name);
         obj.put("size", this.size);
         obj.put("mimeType", this.mimeType);
         obj.put("status", this.status.name());
         obj.put("progress", this.progress);
         obj.put("bytesTransferred", this.bytesTransferred);
         obj.put("errorMessage", this.errorMessage);
         obj.put("createdAt", this.createdAt);
         obj.put("completedAt", this.completedAt);
         obj.put("localPath", this.localPath);
         obj.put("textContent", this.textContent);
         return obj;
      } catch (Throwable thrown) {
         // sneakyThrow always throws, so this throw is never reached; it only gives the method an
         // exit that needs no return value.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Only the seven mutable fields have setters. The null check here rejects a null status, while
    * the other setters accept null wherever the field is nullable.
    */
   public final void setStatus(@NotNull TransferStatus status) {
      Intrinsics.checkNotNullParameter(status, "<set-?>");
      this.status = status;
   }

   /**
    * Any double is accepted, including NaN or values outside 0 to 1; a NaN or infinite value makes
    * toJson fail.
    */
   public final void setProgress(double progress) {
      this.progress = progress;
   }

   public final void setBytesTransferred(long bytesTransferred) {
      this.bytesTransferred = bytesTransferred;
   }

   public final void setErrorMessage(@Nullable String errorMessage) {
      this.errorMessage = errorMessage;
   }

   public final void setCompletedAt(@Nullable Long completedAt) {
      this.completedAt = completedAt;
   }

   public final void setLocalPath(@Nullable String localPath) {
      this.localPath = localPath;
   }

   public final void setTextContent(@Nullable String textContent) {
      this.textContent = textContent;
   }

   // Default-argument constructor: each set bit in mask selects the default value of that parameter.
   public TransferTask(String id, TransferType type, TransferDirection direction, String deviceId, String deviceName, String name, long size, String mimeType, TransferStatus status, double progress, long bytesTransferred, String errorMessage, long createdAt, Long completedAt, String localPath, String textContent, int mask, DefaultConstructorMarker marker) {
      // Bits 1 to 16 are never tested, so the first five arguments are always used as given. For
      // example, mask 65504 (all bits from 32 up) yields a null name, size 0,
      // "application/octet-stream", pending status, progress 0, zero bytes, a createdAt of now,
      // and null for the remaining fields.
      this(id, type, direction, deviceId, deviceName,
            (mask & 32) != 0 ? null : name,
            (mask & 64) != 0 ? 0L : size,
            (mask & 128) != 0 ? "application/octet-stream" : mimeType,
            (mask & 256) != 0 ? TransferStatus.pending : status,
            (mask & 512) != 0 ? 0.0D : progress,
            (mask & 1024) != 0 ? 0L : bytesTransferred,
            (mask & 2048) != 0 ? null : errorMessage,
            (mask & 4096) != 0 ? System.currentTimeMillis() : createdAt,
            (mask & 8192) != 0 ? null : completedAt,
            (mask & 16384) != 0 ? null : localPath,
            (mask & 32768) != 0 ? null : textContent);
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   public static final class Companion {
      public Companion() {
      }

      /**
       * Missing enum keys default to "file", "sending" and "pending", but TransferType.valueOf,
       * TransferDirection.valueOf and TransferStatus.valueOf all throw IllegalArgumentException
       * for a name that matches no constant, and nothing here catches it.
       */
      @NotNull
      public final TransferTask fromJson(@NotNull JSONObject json) {
         Intrinsics.checkNotNullParameter(json, "json");
         String id = json.optString("id", "");
         Intrinsics.checkNotNullExpressionValue(id, "optString(...)");
         String typeName = json.optString("type", "file");
         Intrinsics.checkNotNullExpressionValue(typeName, "optString(...)");
         TransferType type = TransferType.valueOf(typeName);
         String directionName = json.optString("direction", "sending");
         Intrinsics.checkNotNullExpressionValue(directionName, "optString(...)");
         TransferDirection direction = TransferDirection.valueOf(directionName);
         String deviceId = json.optString("deviceId", "");
         Intrinsics.checkNotNullExpressionValue(deviceId, "optString(...)");
         String deviceName = json.optString("deviceName", "");
         Intrinsics.checkNotNullExpressionValue(deviceName, "optString(...)");
         // optString with a null fallback returns null for a missing key. This is how a null name,
         // errorMessage, localPath or textContent dropped by toJson is restored as null.
         String fileName = json.optString("name", (String)null);
         long size = json.optLong("size", 0L);
         String mimeType = json.optString("mimeType", "application/octet-stream");
         Intrinsics.checkNotNullExpressionValue(mimeType, "optString(...)");
         String statusName = json.optString("status", "pending");
         Intrinsics.checkNotNullExpressionValue(statusName, "optString(...)");
         TransferStatus status = TransferStatus.valueOf(statusName);
         double progress = json.optDouble("progress", 0.0D);
         long bytesTransferred = json.optLong("bytesTransferred", 0L);
         String errorMsg = json.optString("errorMessage", (String)null);
         long createdAt = json.optLong("createdAt", System.currentTimeMillis());
         // A present key that is not a number reads as 0 through optLong, while a missing key
         // gives null.
         Long completedAt = json.has("completedAt") ? Long.valueOf(json.optLong("completedAt")) : null;
         String filePath = json.optString("localPath", (String)null);
         String textContent = json.optString("textContent", (String)null);
         return new TransferTask(id, type, direction, deviceId, deviceName, fileName, size, mimeType, status, progress, bytesTransferred, errorMsg, createdAt, completedAt, filePath, textContent);
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
