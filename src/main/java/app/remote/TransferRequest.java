/*
 * Holds one offer to send an item from one device to another, as a record whose fields are all
 * final. toJson turns it into a message: device ids and sender fields go at the top level, and the
 * item's kind, name, size and MIME type go in a nested "payload" object along with a Base64 copy
 * of the name. Companion.fromJson reads that message back, taking values from the payload first
 * and falling back to flat top-level keys, and decodeName prefers the Base64 name over the plain
 * one. Equality, hashing and copy cover all nine fields, and getSenderDisplayName picks a label
 * for the sender.
 */
package app.remote;

import android.util.Base64;

import kotlin.text.StringsKt;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SourceDebugExtension("SMAP\nTransferTask.kt\nKotlin\n*S Kotlin\n*F\n+ 1 TransferTask.kt\ncom/didichuxing/doraemonkit/kit/obvetra/model/TransferRequest\n+ 2 fake.kt\nkotlin/jvm/internal/FakeKt\n*L\n1#1,217:1\n1#2:218\n*E\n")
public final class TransferRequest {
   @NotNull
   public final String transferId;
   @NotNull
   public final String fromDeviceId;
   @NotNull
   public final String toDeviceId;
   @NotNull
   public final TransferType type;
   @Nullable
   public final String name;
   public final long size;
   @NotNull
   public final String mimeType;
   @Nullable
   public final String senderName;
   @Nullable
   public final String senderPlatform;
   /**
    * Shared stateless instance through which fromJson and decodeName are reached.
    */
   @NotNull
   public static final TransferRequest.Companion Companion = new TransferRequest.Companion((DefaultConstructorMarker) null);

   /**
    * Only the five non-null parameters are checked, and checkNotNullParameter throws naming the
    * offending parameter; name, senderName and senderPlatform may be null.
    */
   public TransferRequest(@NotNull String transferId, @NotNull String fromDeviceId, @NotNull String toDeviceId, @NotNull TransferType type, @Nullable String name, long size, @NotNull String mimeType, @Nullable String senderName, @Nullable String senderPlatform) {
      Intrinsics.checkNotNullParameter(transferId, "transferId");
      Intrinsics.checkNotNullParameter(fromDeviceId, "fromDeviceId");
      Intrinsics.checkNotNullParameter(toDeviceId, "toDeviceId");
      Intrinsics.checkNotNullParameter(type, "type");
      Intrinsics.checkNotNullParameter(mimeType, "mimeType");
      this.transferId = transferId;
      this.fromDeviceId = fromDeviceId;
      this.toDeviceId = toDeviceId;
      this.type = type;
      this.name = name;
      this.size = size;
      this.mimeType = mimeType;
      this.senderName = senderName;
      this.senderPlatform = senderPlatform;
   }

   // Default-argument constructor: each set bit in mask selects the default value of that parameter.
   public TransferRequest(String transferId, String fromDeviceId, String toDeviceId, TransferType type, String name, long size, String mimeType, String senderName, String senderPlatform, int mask, DefaultConstructorMarker marker) {
      // Bits 1 to 8 are never tested, so the first four arguments are always used as given. For
      // example, mask 192 (64 + 128) gives mimeType "application/octet-stream" and a null
      // senderName, and keeps every other argument passed in.
      this(transferId, fromDeviceId, toDeviceId, type,
            (mask & 16) != 0 ? null : name,
            (mask & 32) != 0 ? 0L : size,
            (mask & 64) != 0 ? "application/octet-stream" : mimeType,
            (mask & 128) != 0 ? null : senderName,
            (mask & 256) != 0 ? null : senderPlatform);
   }

   @NotNull
   public final String getTransferId() {
      return this.transferId;
   }

   @NotNull
   public final String getFromDeviceId() {
      return this.fromDeviceId;
   }

   @NotNull
   public final String getToDeviceId() {
      return this.toDeviceId;
   }

   @NotNull
   public final TransferType getType() {
      return this.type;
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

   @Nullable
   public final String getSenderName() {
      return this.senderName;
   }

   @Nullable
   public final String getSenderPlatform() {
      return this.senderPlatform;
   }

   /**
    * Builds a fresh request from the arguments alone and reads nothing from this instance;
    * copy$default is what fills in the fields that are kept.
    */
   @NotNull
   public final TransferRequest copy(@NotNull String transferId, @NotNull String fromDeviceId, @NotNull String toDeviceId, @NotNull TransferType type, @Nullable String name, long size, @NotNull String mimeType, @Nullable String senderName, @Nullable String senderPlatform) {
      Intrinsics.checkNotNullParameter(transferId, "transferId");
      Intrinsics.checkNotNullParameter(fromDeviceId, "fromDeviceId");
      Intrinsics.checkNotNullParameter(toDeviceId, "toDeviceId");
      Intrinsics.checkNotNullParameter(type, "type");
      Intrinsics.checkNotNullParameter(mimeType, "mimeType");
      return new TransferRequest(transferId, fromDeviceId, toDeviceId, type, name, size, mimeType, senderName, senderPlatform);
   }

   // Copy with default arguments: each set bit in mask keeps the source's value for that parameter.
   public static TransferRequest copy$default(TransferRequest source, String transferId, String fromDeviceId, String toDeviceId, TransferType type, String name, long size, String mimeType, String senderName, String senderPlatform, int mask, Object marker) {
      // Bit n corresponds to the (n+1)th parameter. For example, mask 479 (511 minus 32) keeps all
      // nine fields except size, so the result differs only in the size passed in.
      if ((mask & 1) != 0) {
         transferId = source.transferId;
      }

      if ((mask & 2) != 0) {
         fromDeviceId = source.fromDeviceId;
      }

      if ((mask & 4) != 0) {
         toDeviceId = source.toDeviceId;
      }

      if ((mask & 8) != 0) {
         type = source.type;
      }

      if ((mask & 16) != 0) {
         name = source.name;
      }

      if ((mask & 32) != 0) {
         size = source.size;
      }

      if ((mask & 64) != 0) {
         mimeType = source.mimeType;
      }

      if ((mask & 128) != 0) {
         senderName = source.senderName;
      }

      if ((mask & 256) != 0) {
         senderPlatform = source.senderPlatform;
      }

      return source.copy(transferId, fromDeviceId, toDeviceId, type, name, size, mimeType, senderName, senderPlatform);
   }

   @NotNull
   public String toString() {
      String transferId = this.transferId;
      return "TransferRequest(transferId=" + transferId + ", fromDeviceId=" + this.fromDeviceId + ", toDeviceId=" + this.toDeviceId + ", type=" + this.type + ", name=" + this.name + ", size=" + this.size + ", mimeType=" + this.mimeType + ", senderName=" + this.senderName + ", senderPlatform=" + this.senderPlatform + ")";
   }

   /**
    * Folds the nine fields in declaration order with multiplier 31 and counts null as 0, using the
    * same fields that equals compares, so equal requests hash equally.
    */
   public int hashCode() {
      int result = this.transferId.hashCode();
      result = result * 31 + this.fromDeviceId.hashCode();
      result = result * 31 + this.toDeviceId.hashCode();
      result = result * 31 + this.type.hashCode();
      result = result * 31 + (this.name == null ? 0 : this.name.hashCode());
      result = result * 31 + Long.hashCode(this.size);
      result = result * 31 + this.mimeType.hashCode();
      result = result * 31 + (this.senderName == null ? 0 : this.senderName.hashCode());
      result = result * 31 + (this.senderPlatform == null ? 0 : this.senderPlatform.hashCode());
      return result;
   }

   /**
    * The enum type is compared by identity, which is sound because each enum constant is a single
    * instance; the other fields use null-tolerant equality.
    */
   public boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof TransferRequest)) {
         return false;
      } else {
         TransferRequest that = (TransferRequest)other;
         if (!Intrinsics.areEqual(this.transferId, that.transferId)) {
            return false;
         } else if (!Intrinsics.areEqual(this.fromDeviceId, that.fromDeviceId)) {
            return false;
         } else if (!Intrinsics.areEqual(this.toDeviceId, that.toDeviceId)) {
            return false;
         } else if (this.type != that.type) {
            return false;
         } else if (!Intrinsics.areEqual(this.name, that.name)) {
            return false;
         } else if (this.size != that.size) {
            return false;
         } else if (!Intrinsics.areEqual(this.mimeType, that.mimeType)) {
            return false;
         } else if (!Intrinsics.areEqual(this.senderName, that.senderName)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.senderPlatform, that.senderPlatform);
         }
      }
   }

   /**
    * The getters from here through getPlatform only return the same fields as the plain getters,
    * under other names.
    */
   @NotNull
   public final String getContentType() {
      return this.mimeType;
   }

   @NotNull
   public final String getRecipientDeviceId() {
      return this.toDeviceId;
   }

   @NotNull
   public final String getSenderDeviceId() {
      return this.fromDeviceId;
   }

   public final long getFileSize() {
      return this.size;
   }

   @NotNull
   public final String getRequestId() {
      return this.transferId;
   }

   @NotNull
   public final TransferType getTransferType() {
      return this.type;
   }

   @Nullable
   public final String getFileName() {
      return this.name;
   }

   @Nullable
   public final String getSenderLabel() {
      return this.senderName;
   }

   @Nullable
   public final String getPlatform() {
      return this.senderPlatform;
   }

   /**
    * JSONObject.put with a null value removes the key, so a null senderName, senderPlatform, name
    * or nameBase64 is left out of the message. fromJson turns those absent keys back into null.
    */
   @NotNull
   public final JSONObject toJson() throws JSONException {
      JSONObject obj = new JSONObject();
      // This top-level "type" is a fixed message tag, not the transfer kind. When a payload
      // exists, fromJson reads the kind only from payload "kind", so this tag never reaches
      // TransferType.valueOf.
      obj.put("type", "transfer:request");
      obj.put("transferId", this.transferId);
      obj.put("from", this.fromDeviceId);
      obj.put("to", this.toDeviceId);
      obj.put("senderName", this.senderName);
      obj.put("senderPlatform", this.senderPlatform);
      JSONObject payload = new JSONObject();
      // Stored as the enum constant name so that TransferType.valueOf in fromJson maps it back to
      // the same constant.
      payload.put("kind", this.type.name());
      payload.put("name", this.name);
      String nameBase64;
      if (this.name != null) {
         // The name is encoded as UTF-8 bytes and sent beside the plain name; decodeName on the
         // receiving side uses this form first.
         byte[] bytes = this.name.getBytes(kotlin.text.Charsets.UTF_8);
         Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
         // 2 = Base64.NO_WRAP
         nameBase64 = Base64.encodeToString(bytes, 2);
      } else {
         nameBase64 = null;
      }

      payload.put("nameBase64", nameBase64);
      payload.put("size", this.size);
      payload.put("mime", this.mimeType);
      obj.put("payload", payload);
      return obj;
   }

   /**
    * A flat view using the keys "from", "to", "type" and "mimeType" instead of toJson's nested
    * payload, and null fields stay in the map as null values. Its "type", "name", "size" and
    * "mimeType" keys match the top-level keys fromJson reads when there is no payload.
    */
   @NotNull
   public final Map<String, Object> toMap() {
      return MapsKt.mapOf(TuplesKt.to("transferId", this.transferId), TuplesKt.to("from", this.fromDeviceId), TuplesKt.to("to", this.toDeviceId), TuplesKt.to("type", this.type.name()), TuplesKt.to("name", this.name), TuplesKt.to("size", this.size), TuplesKt.to("mimeType", this.mimeType), TuplesKt.to("senderName", this.senderName), TuplesKt.to("senderPlatform", this.senderPlatform));
   }

   // Sender name unless it is missing or blank, else the sending device id.
   @NotNull
   public final String getSenderDisplayName() {
      String result;
      if (this.senderName != null) {
         // A name made only of whitespace, such as "   ", counts as blank, so the fromDeviceId is
         // returned instead.
         String name = !StringsKt.isBlank(this.senderName) ? this.senderName : null;
         if (name != null) {
            result = name;
            return result;
         }
      }

      result = this.fromDeviceId;
      return result;
   }

   @SourceDebugExtension("SMAP\nTransferTask.kt\nKotlin\n*S Kotlin\n*F\n+ 1 TransferTask.kt\ncom/didichuxing/doraemonkit/kit/obvetra/model/TransferRequest$Companion\n+ 2 fake.kt\nkotlin/jvm/internal/FakeKt\n*L\n1#1,217:1\n1#2:218\n*E\n")
   public static final class Companion {
      public Companion() {
      }

      /**
       * Missing ids become "", and missing sender fields come back as null. TransferType.valueOf
       * throws IllegalArgumentException for any kind string that matches no constant name, and
       * nothing here catches it.
       */
      @NotNull
      public final TransferRequest fromJson(@NotNull JSONObject json) {
         Intrinsics.checkNotNullParameter(json, "json");
         JSONObject payload = json.optJSONObject("payload");
         // optString without a fallback gives "" for a missing key, and decodeName treats "" the
         // same as null.
         String nameBase64 = payload != null ? payload.optString("nameBase64") : null;
         String rawName;
         // A missing "name" reads as null, in the payload or at the top level, so an absent name
         // stays null. For kind and mime below, payload.optString never returns null, so their
         // top-level keys are read only when there is no payload object.
         if (payload == null || (rawName = payload.optString("name", null)) == null) {
            rawName = json.optString("name", null);
         }

         // For example, if nameBase64 holds a valid encoding of "report.pdf", that decoded text
         // wins over the plain name; if nameBase64 is "" or malformed, rawName is used as it
         // stands, which may be null.
         String name = this.decodeName(nameBase64, rawName);
         String transferId = json.optString("transferId", "");
         Intrinsics.checkNotNullExpressionValue(transferId, "optString(...)");
         String fromDeviceId = json.optString("from", "");
         Intrinsics.checkNotNullExpressionValue(fromDeviceId, "optString(...)");
         String toDeviceId = json.optString("to", "");
         Intrinsics.checkNotNullExpressionValue(toDeviceId, "optString(...)");
         String kind;
         if (payload == null || (kind = payload.optString("kind")) == null) {
            kind = json.optString("type", "file");
         }

         Intrinsics.checkNotNull(kind);
         TransferType type = TransferType.valueOf(kind);
         // With a payload present, size comes only from the payload and is 0 if absent there. The
         // top-level "size" is read only when there is no payload object.
         long size = payload != null ? payload.optLong("size") : json.optLong("size", 0L);
         String mimeType;
         if (payload == null || (mimeType = payload.optString("mime")) == null) {
            mimeType = json.optString("mimeType", "application/octet-stream");
         }

         Intrinsics.checkNotNull(mimeType);
         // optString returns "" for a missing key. The constructor call below turns "" into null,
         // so a missing or empty sender field both end up null.
         String senderName = json.optString("senderName");
         Intrinsics.checkNotNull(senderName);
         String senderPlatform = json.optString("senderPlatform");
         Intrinsics.checkNotNull(senderPlatform);
         return new TransferRequest(transferId, fromDeviceId, toDeviceId, type, name, size, mimeType, senderName.length() > 0 ? senderName : null, senderPlatform.length() > 0 ? senderPlatform : null);
      }

      // Decodes the Base64 name; falls back to rawName when it is missing, invalid or decodes to an empty string.
      public final String decodeName(String nameBase64, String rawName) {
         // An empty or null nameBase64 skips decoding entirely and goes straight to rawName.
         if (nameBase64 != null && nameBase64.length() != 0) {
            String decoded;
            try {
               // Flag 0 is Base64.DEFAULT, which also accepts the unwrapped text toJson writes.
               // Malformed input throws IllegalArgumentException and is handled by the catch.
               byte[] bytes = Base64.decode(nameBase64, 0);
               Intrinsics.checkNotNullExpressionValue(bytes, "decode(...)");
               // Bytes that are not valid UTF-8 do not throw here; they decode with replacement
               // characters, so only malformed Base64 or an empty result falls back to rawName.
               decoded = new String(bytes, kotlin.text.Charsets.UTF_8);
            } catch (Throwable e) {
               decoded = null;
            }

            if (decoded != null && decoded.length() != 0) {
               return decoded;
            }
         }

         return rawName;
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
