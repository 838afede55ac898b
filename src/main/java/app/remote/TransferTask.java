package app.remote;

import java.util.Map;

import org.json.JSONObject;

import q40.l0_2;
import q40.w_2;

import r30.n1_2;

import t30.x0_2;

import w90.l_2;
import w90.m_2;

/**
 * Mutable record of one transfer as tracked locally. status, progress, bytesTransferred,
 * errorMessage, completedAt, localPath and textContent can change after construction. All of them
 * take part in equals and hashCode, so a task changed while inside a HashSet, or while used as a
 * HashMap key, will no longer be found there.
 */
public final class TransferTask {
   @l_2
   public final String taskId;
   @l_2
   public final TransferType type;
   @l_2
   public final TransferDirection direction;
   @l_2
   public final String deviceId;
   @l_2
   public final String deviceName;
   @m_2
   public final String name;
   public final long size;
   @l_2
   public final String mimeType;
   @l_2
   public TransferStatus status;
   public double progress;
   public long bytesTransferred;
   @m_2
   public String errorMessage;
   public final long createdAt;
   @m_2
   public Long completedAt;
   @m_2
   public String localPath;
   @m_2
   public String textContent;
   @l_2
   public static final TransferTask.Companion Companion = new TransferTask.Companion((w_2) null);

   /**
    * Seven arguments are required; name, errorMessage, completedAt, localPath and textContent may
    * be null. Neither this constructor nor the setters check any relation between size,
    * bytesTransferred and progress.
    */
   public TransferTask(@l_2 String id, @l_2 TransferType type, @l_2 TransferDirection direction, @l_2 String deviceId, @l_2 String deviceName, @m_2 String name, long size, @l_2 String mimeType, @l_2 TransferStatus status, double progress, long bytesTransferred, @m_2 String errorMessage, long createdAt, @m_2 Long completedAt, @m_2 String localPath, @m_2 String textContent) {
      l0_2.p(id, "id");
      l0_2.p(type, "type");
      l0_2.p(direction, "direction");
      l0_2.p(deviceId, "deviceId");
      l0_2.p(deviceName, "deviceName");
      l0_2.p(mimeType, "mimeType");
      l0_2.p(status, "status");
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

   @l_2
   public final String getTaskId() {
      return this.taskId;
   }

   @l_2
   public final TransferType getType() {
      return this.type;
   }

   @l_2
   public final TransferDirection getDirection() {
      return this.direction;
   }

   @l_2
   public final String getDeviceId() {
      return this.deviceId;
   }

   @l_2
   public final String getDeviceName() {
      return this.deviceName;
   }

   @m_2
   public final String getName() {
      return this.name;
   }

   public final long getSize() {
      return this.size;
   }

   @l_2
   public final String getMimeType() {
      return this.mimeType;
   }

   @l_2
   public final TransferStatus getStatus() {
      return this.status;
   }

   public final double getProgress() {
      return this.progress;
   }

   public final long getBytesTransferred() {
      return this.bytesTransferred;
   }

   @m_2
   public final String getErrorMessage() {
      return this.errorMessage;
   }

   public final long getCreatedAt() {
      return this.createdAt;
   }

   @m_2
   public final Long getCompletedAt() {
      return this.completedAt;
   }

   @m_2
   public final String getLocalPath() {
      return this.localPath;
   }

   @m_2
   public final String getTextContent() {
      return this.textContent;
   }

   @l_2
   public final TransferTask copy(@l_2 String id, @l_2 TransferType type, @l_2 TransferDirection direction, @l_2 String deviceId, @l_2 String deviceName, @m_2 String name, long size, @l_2 String mimeType, @l_2 TransferStatus status, double progress, long bytesTransferred, @m_2 String errorMessage, long createdAt, @m_2 Long completedAt, @m_2 String localPath, @m_2 String textContent) {
      l0_2.p(id, "id");
      l0_2.p(type, "type");
      l0_2.p(direction, "direction");
      l0_2.p(deviceId, "deviceId");
      l0_2.p(deviceName, "deviceName");
      l0_2.p(mimeType, "mimeType");
      l0_2.p(status, "status");
      return new TransferTask(id, type, direction, deviceId, deviceName, name, size, mimeType, status, progress, bytesTransferred, errorMessage, createdAt, completedAt, localPath, textContent);
   }

   // Copy with default arguments: each set bit in mask keeps the source's value for that parameter.
   public static TransferTask copy$default(TransferTask source, String id, TransferType type, TransferDirection direction, String deviceId, String deviceName, String name, long size, String mimeType, TransferStatus status, double progress, long bytesTransferred, String errorMessage, long createdAt, Long completedAt, String localPath, String textContent, int mask, Object marker) {
      // Bit order follows the parameter order, from 1 for id to 32768 for textContent. Example:
      // mask 65535 copies every field unchanged, and 65535 with bit 256 cleared replaces only the
      // status.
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

   @l_2
   public String toString() {
      return "TransferTask(id=" + this.taskId + ", type=" + this.type + ", direction=" + this.direction + ", deviceId=" + this.deviceId + ", deviceName=" + this.deviceName + ", name=" + this.name + ", size=" + this.size + ", mimeType=" + this.mimeType + ", status=" + this.status + ", progress=" + this.progress + ", bytesTransferred=" + this.bytesTransferred + ", errorMessage=" + this.errorMessage + ", createdAt=" + this.createdAt + ", completedAt=" + this.completedAt + ", localPath=" + this.localPath + ", textContent=" + this.textContent + ")";
   }

   public int hashCode() {
      // Uses the same sixteen fields, in the same order, as equals. progress is hashed with
      // Double.hashCode to agree with the Double.compare test there.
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

   public boolean equals(@m_2 Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof TransferTask)) {
         return false;
      } else {
         TransferTask that = (TransferTask)other;
         if (!l0_2.g(this.taskId, that.taskId)) {
            return false;
         } else if (this.type != that.type) {
            return false;
         } else if (this.direction != that.direction) {
            return false;
         } else if (!l0_2.g(this.deviceId, that.deviceId)) {
            return false;
         } else if (!l0_2.g(this.deviceName, that.deviceName)) {
            return false;
         } else if (!l0_2.g(this.name, that.name)) {
            return false;
         } else if (this.size != that.size) {
            return false;
         } else if (!l0_2.g(this.mimeType, that.mimeType)) {
            return false;
         } else if (this.status != that.status) {
            return false;
         } else if (Double.compare(this.progress, that.progress) != 0) {
            return false;
         } else if (this.bytesTransferred != that.bytesTransferred) {
            return false;
         } else if (!l0_2.g(this.errorMessage, that.errorMessage)) {
            return false;
         } else if (this.createdAt != that.createdAt) {
            return false;
         } else if (!l0_2.g(this.completedAt, that.completedAt)) {
            return false;
         } else if (!l0_2.g(this.localPath, that.localPath)) {
            return false;
         } else {
            return l0_2.g(this.textContent, that.textContent);
         }
      }
   }

   @m_2
   public final String getFileName() {
      return this.name;
   }

   public final long getTransferredBytes() {
      return this.bytesTransferred;
   }

   @l_2
   public final TransferType getTaskType() {
      return this.type;
   }

   @l_2
   public final String getTaskKey() {
      return this.taskId;
   }

   @l_2
   public final String getRemoteName() {
      return this.deviceName;
   }

   @l_2
   public final String getRemoteDeviceId() {
      return this.deviceId;
   }

   @m_2
   public final String getErrorText() {
      return this.errorMessage;
   }

   public final long getStartedAt() {
      // Alias of createdAt; there is no separate start timestamp.
      return this.createdAt;
   }

   @m_2
   public final Long getCompletedAtOrNull() {
      return this.completedAt;
   }

   public final double getProgressRatio() {
      return this.progress;
   }

   @m_2
   public final String getTextPayload() {
      return this.textContent;
   }

   @l_2
   public final TransferDirection getDirectionAlias() {
      return this.direction;
   }

   @m_2
   public final String getLocalFile() {
      return this.localPath;
   }

   public final long getFileSize() {
      return this.size;
   }

   @l_2
   public final String getContentType() {
      return this.mimeType;
   }

   @l_2
   public final TransferStatus getTransferStatus() {
      return this.status;
   }

   public final boolean isActive() {
      // The statuses here and in isFinished do not overlap. A status listed in neither makes both
      // methods return false.
      return this.status == TransferStatus.pending || this.status == TransferStatus.accepted || this.status == TransferStatus.inProgress;
   }

   public final boolean isFinished() {
      return this.status == TransferStatus.completed || this.status == TransferStatus.failed || this.status == TransferStatus.cancelled || this.status == TransferStatus.rejected;
   }

   @l_2
   public final Map<String, Object> toMap() {
      // Enum fields are stored by name(), and nulls stay as null values, unlike toJson, which
      // leaves null fields out.
      return x0_2.W(n1_2.a("id", this.taskId), n1_2.a("type", this.type.name()), n1_2.a("direction", this.direction.name()), n1_2.a("deviceId", this.deviceId), n1_2.a("deviceName", this.deviceName), n1_2.a("name", this.name), n1_2.a("size", this.size), n1_2.a("mimeType", this.mimeType), n1_2.a("status", this.status.name()), n1_2.a("progress", this.progress), n1_2.a("bytesTransferred", this.bytesTransferred), n1_2.a("errorMessage", this.errorMessage), n1_2.a("createdAt", this.createdAt), n1_2.a("completedAt", this.completedAt), n1_2.a("localPath", this.localPath), n1_2.a("textContent", this.textContent));
   }

   @l_2
   public final JSONObject toJson() {
      // JSONObject.put declares a checked JSONException, thrown for example when progress is NaN
      // or infinite. It is rethrown unchanged but undeclared.
      try {
         JSONObject obj = new JSONObject();
         obj.put("id", this.taskId);
         obj.put("type", this.type.name());
         obj.put("direction", this.direction.name());
         obj.put("deviceId", this.deviceId);
         obj.put("deviceName", this.deviceName);
         // In org.json, putting null removes the key, so a null name, errorMessage, completedAt,
         // localPath or textContent is left out. fromJson reads each absent key back as null.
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
         throw sneakyThrow(thrown);
      }
   }

   public final void setStatus(@l_2 TransferStatus status) {
      l0_2.p(status, "<set-?>");
      this.status = status;
   }

   public final void setProgress(double progress) {
      this.progress = progress;
   }

   public final void setBytesTransferred(long bytesTransferred) {
      this.bytesTransferred = bytesTransferred;
   }

   public final void setErrorMessage(@m_2 String errorMessage) {
      this.errorMessage = errorMessage;
   }

   public final void setCompletedAt(@m_2 Long completedAt) {
      this.completedAt = completedAt;
   }

   public final void setLocalPath(@m_2 String localPath) {
      this.localPath = localPath;
   }

   public final void setTextContent(@m_2 String textContent) {
      this.textContent = textContent;
   }

   // Default-argument constructor: each set bit in mask selects the default value of that parameter.
   public TransferTask(String id, TransferType type, TransferDirection direction, String deviceId, String deviceName, String name, long size, String mimeType, TransferStatus status, double progress, long bytesTransferred, String errorMessage, long createdAt, Long completedAt, String localPath, String textContent, int mask, w_2 marker) {
      // Bits 32 to 32768 select defaults for the sixth parameter onward; the first five have none.
      // Bit 4096 stamps createdAt with the current wall-clock time at construction. Example: mask
      // 0xFFE0 builds a pending task with no name, size 0, progress 0 and a fresh timestamp.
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
      // Type erasure makes this cast unchecked, so the original exception propagates as it is. The
      // RuntimeException return type lets callers write "throw sneakyThrow(e)"; the method never
      // returns normally.
      throw (T) thrown;
   }

   public static final class Companion {
      public Companion() {
      }

      @l_2
      public final TransferTask fromJson(@l_2 JSONObject json) {
         l0_2.p(json, "json");
         String id = json.optString("id", "");
         l0_2.o(id, "optString(...)");
         String typeName = json.optString("type", "file");
         l0_2.o(typeName, "optString(...)");
         // valueOf throws IllegalArgumentException for any name that is not an exact constant, so
         // a stored value outside the enum makes the whole parse fail. The defaults "file",
         // "sending" and "pending" apply only to missing keys.
         TransferType type = TransferType.valueOf(typeName);
         String directionName = json.optString("direction", "sending");
         l0_2.o(directionName, "optString(...)");
         TransferDirection direction = TransferDirection.valueOf(directionName);
         String deviceId = json.optString("deviceId", "");
         l0_2.o(deviceId, "optString(...)");
         String deviceName = json.optString("deviceName", "");
         l0_2.o(deviceName, "optString(...)");
         // A null fallback keeps absent optional strings null, which matches how toJson leaves
         // them out.
         String fileName = json.optString("name", (String)null);
         long size = json.optLong("size", 0L);
         String mimeType = json.optString("mimeType", "application/octet-stream");
         l0_2.o(mimeType, "optString(...)");
         String statusName = json.optString("status", "pending");
         l0_2.o(statusName, "optString(...)");
         TransferStatus status = TransferStatus.valueOf(statusName);
         double progress = json.optDouble("progress", 0.0D);
         long bytesTransferred = json.optLong("bytesTransferred", 0L);
         String errorMsg = json.optString("errorMessage", (String)null);
         // A missing createdAt is filled with the parse time, so reading the same record twice can
         // give different timestamps.
         long createdAt = json.optLong("createdAt", System.currentTimeMillis());
         // has() separates an absent key from a stored 0. If the stored value is not numeric,
         // optLong yields 0.
         Long completedAt = json.has("completedAt") ? Long.valueOf(json.optLong("completedAt")) : null;
         String filePath = json.optString("localPath", (String)null);
         String textContent = json.optString("textContent", (String)null);
         return new TransferTask(id, type, direction, deviceId, deviceName, fileName, size, mimeType, status, progress, bytesTransferred, errorMsg, createdAt, completedAt, filePath, textContent);
      }

      public Companion(w_2 marker) {
         this();
      }
   }
}
