/*
 * Immutable value that describes one storage device: identity, root path, removability, status,
 * source type, sizes and optional vendor, product and serial identifiers. copy, copy$default and
 * the mask constructor build new instances and never change an existing one. equals and hashCode
 * cover all eleven fields, so two snapshots of the same device differ as soon as a size or the
 * status changes. toMap flattens an instance into string-keyed values for callers that need plain
 * data.
 */
package fileops;

import com.ixribex.usb_storage_picker.DeviceStatus;

import java.util.Map;

import q40.DefaultConstructorMarker;
import q40.Intrinsics;

import r30.TuplesKt;

import t30.MapsKt;

import w90.NotNull;
import w90.Nullable;

public final class StorageDevice {
   @NotNull
   public final String id;
   @NotNull
   public final String name;
   @NotNull
   public final String rootPath;
   /**
    * Also decides the type entry in toMap: usb when true, internal otherwise.
    */
   public final boolean isRemovable;
   @NotNull
   public final DeviceStatus status;
   @NotNull
   public final SourceType sourceType;
   /**
    * Defaults to 0 when left out through the mask constructor. No check ties availableSize to
    * totalSize.
    */
   public final long totalSize;
   public final long availableSize;
   /**
    * Null when left out through the mask constructor.
    */
   @Nullable
   public final Integer vendorId;
   @Nullable
   public final Integer productId;
   @Nullable
   public final String serialNumber;

   /**
    * Intrinsics.p is applied to the five not-null references before any field is set. The
    * primitives and nullable identifiers are stored as given.
    */
   public StorageDevice(@NotNull String id, @NotNull String name, @NotNull String rootPath, boolean isRemovable, @NotNull DeviceStatus status, @NotNull SourceType sourceType, long totalSize, long availableSize, @Nullable Integer vendorId, @Nullable Integer productId, @Nullable String serialNumber) {
      Intrinsics.p(id, "id");
      Intrinsics.p(name, "name");
      Intrinsics.p(rootPath, "rootPath");
      Intrinsics.p(status, "status");
      Intrinsics.p(sourceType, "sourceType");
      this.id = id;
      this.name = name;
      this.rootPath = rootPath;
      this.isRemovable = isRemovable;
      this.status = status;
      this.sourceType = sourceType;
      this.totalSize = totalSize;
      this.availableSize = availableSize;
      this.vendorId = vendorId;
      this.productId = productId;
      this.serialNumber = serialNumber;
   }

   // Default-argument constructor: mask bits select defaults for the trailing parameters.
   public StorageDevice(String id, String name, String rootPath, boolean isRemovable, DeviceStatus status, SourceType sourceType, long totalSize, long availableSize, Integer vendorId, Integer productId, String serialNumber, int mask, DefaultConstructorMarker marker) {
      // Bits 0x40 through 0x400 match the 7th through 11th parameters. For example, mask 0x700
      // keeps both sizes and sets vendorId, productId and serialNumber to null. Lower bits are not
      // read here, so the first six values are always taken as passed.
      this(id, name, rootPath, isRemovable, status, sourceType, (mask & 0x40) != 0 ? 0L : totalSize, (mask & 0x80) != 0 ? 0L : availableSize, (mask & 0x100) != 0 ? null : vendorId, (mask & 0x200) != 0 ? null : productId, (mask & 0x400) != 0 ? null : serialNumber);
   }

   /**
    * Each set mask bit keeps the device's own value for that parameter, from 1 for id up to 0x400
    * for serialNumber. For example, mask 0x7EF keeps everything except status, which is taken from
    * the status argument.
    */
   public static StorageDevice copy$default(StorageDevice device, String id, String name, String rootPath, boolean isRemovable, DeviceStatus status, SourceType sourceType, long totalSize, long availableSize, Integer vendorId, Integer productId, String serialNumber, int mask, Object marker) {
      return device.copy((mask & 1) != 0 ? device.id : id, (mask & 2) != 0 ? device.name : name, (mask & 4) != 0 ? device.rootPath : rootPath, (mask & 8) != 0 ? device.isRemovable : isRemovable, (mask & 0x10) != 0 ? device.status : status, (mask & 0x20) != 0 ? device.sourceType : sourceType, (mask & 0x40) != 0 ? device.totalSize : totalSize, (mask & 0x80) != 0 ? device.availableSize : availableSize, (mask & 0x100) != 0 ? device.vendorId : vendorId, (mask & 0x200) != 0 ? device.productId : productId, (mask & 0x400) != 0 ? device.serialNumber : serialNumber);
   }

   /**
    * componentN returns the Nth constructor parameter; component10 and component11 are productId
    * and serialNumber. They are declared out of numeric order but map one to one.
    */
   @NotNull
   public final String component1() {
      return this.id;
   }

   @Nullable
   public final Integer component10() {
      return this.productId;
   }

   @Nullable
   public final String component11() {
      return this.serialNumber;
   }

   @NotNull
   public final String component2() {
      return this.name;
   }

   @NotNull
   public final String component3() {
      return this.rootPath;
   }

   @Override
   public boolean equals(@Nullable Object other) {
      // Compares fields in declaration order, and the first mismatch returns false. status and
      // sourceType are compared by reference with !=.
      if (this == other) {
         return true;
      } else if (!(other instanceof StorageDevice)) {
         return false;
      } else {
         StorageDevice device = (StorageDevice)other;
         if (!Intrinsics.g(this.id, device.id)) {
            return false;
         } else if (!Intrinsics.g(this.name, device.name)) {
            return false;
         } else if (!Intrinsics.g(this.rootPath, device.rootPath)) {
            return false;
         } else if (this.isRemovable != device.isRemovable) {
            return false;
         } else if (this.status != device.status) {
            return false;
         } else if (this.sourceType != device.sourceType) {
            return false;
         } else if (this.totalSize != device.totalSize) {
            return false;
         } else if (this.availableSize != device.availableSize) {
            return false;
         } else if (!Intrinsics.g(this.vendorId, device.vendorId)) {
            return false;
         } else if (!Intrinsics.g(this.productId, device.productId)) {
            return false;
         } else {
            return Intrinsics.g(this.serialNumber, device.serialNumber);
         }
      }
   }

   public final boolean component4() {
      return this.isRemovable;
   }

   @NotNull
   public final DeviceStatus component5() {
      return this.status;
   }

   @NotNull
   public final SourceType component6() {
      return this.sourceType;
   }

   @Override
   public int hashCode() {
      // A 31-multiplier fold over the same eleven fields that equals uses, in the same order, so
      // equal devices get equal hashes. Overflow simply wraps in int arithmetic.
      int result = (((((((this.id.hashCode() * 31 + this.name.hashCode()) * 31 + this.rootPath.hashCode()) * 31 + Boolean.hashCode(this.isRemovable)) * 31 + this.status.hashCode()) * 31 + this.sourceType.hashCode()) * 31 + Long.hashCode(this.totalSize)) * 31 + Long.hashCode(this.availableSize)) * 31;
      // A null identifier adds 0, so a null vendorId and vendorId 0 hash alike, while equals still
      // tells them apart.
      result = (result + (this.vendorId == null ? 0 : this.vendorId.hashCode())) * 31;
      result = (result + (this.productId == null ? 0 : this.productId.hashCode())) * 31;
      return result + (this.serialNumber != null ? this.serialNumber.hashCode() : 0);
   }

   public final long component7() {
      return this.totalSize;
   }

   public final long component8() {
      return this.availableSize;
   }

   @Nullable
   public final Integer component9() {
      return this.vendorId;
   }

   /**
    * Builds a fresh instance through the primary constructor; the receiver is left unchanged.
    */
   @NotNull
   public final StorageDevice copy(@NotNull String id, @NotNull String name, @NotNull String rootPath, boolean isRemovable, @NotNull DeviceStatus status, @NotNull SourceType sourceType, long totalSize, long availableSize, @Nullable Integer vendorId, @Nullable Integer productId, @Nullable String serialNumber) {
      Intrinsics.p(id, "id");
      Intrinsics.p(name, "name");
      Intrinsics.p(rootPath, "rootPath");
      Intrinsics.p(status, "status");
      Intrinsics.p(sourceType, "sourceType");
      return new StorageDevice(id, name, rootPath, isRemovable, status, sourceType, totalSize, availableSize, vendorId, productId, serialNumber);
   }

   public final long getAvailableSize() {
      return this.availableSize;
   }

   @NotNull
   public final String getId() {
      return this.id;
   }

   @NotNull
   public final String getName() {
      return this.name;
   }

   @Nullable
   public final Integer getProductId() {
      return this.productId;
   }

   @NotNull
   public final String getRootPath() {
      return this.rootPath;
   }

   @Nullable
   public final String getSerialNumber() {
      return this.serialNumber;
   }

   @NotNull
   public final SourceType getSourceType() {
      return this.sourceType;
   }

   @Override
   @NotNull
   public String toString() {
      // Lists every field in declaration order, with status and sourceType shown through their own
      // toString.
      return "StorageDevice(id=" + this.id + ", name=" + this.name + ", rootPath=" + this.rootPath + ", isRemovable=" + this.isRemovable + ", status=" + this.status + ", sourceType=" + this.sourceType + ", totalSize=" + this.totalSize + ", availableSize=" + this.availableSize + ", vendorId=" + this.vendorId + ", productId=" + this.productId + ", serialNumber=" + this.serialNumber + ")";
   }

   @NotNull
   public final DeviceStatus getStatus() {
      return this.status;
   }

   public final long getTotalSize() {
      return this.totalSize;
   }

   @Nullable
   public final Integer getVendorId() {
      return this.vendorId;
   }

   public final boolean isRemovable() {
      return this.isRemovable;
   }

   // Optional identifiers are only included when present.
   @NotNull
   public final Map<String, Object> toMap() {
      // status and sourceType are exported through getValue rather than as the objects themselves.
      // The sizes go in as long values.
      Map map = MapsKt.j0(TuplesKt.a("id", this.id), TuplesKt.a("name", this.name), TuplesKt.a("rootPath", this.rootPath), TuplesKt.a("type", this.isRemovable ? "usb" : "internal"), TuplesKt.a("isRemovable", this.isRemovable), TuplesKt.a("totalSize", this.totalSize), TuplesKt.a("availableSize", this.availableSize), TuplesKt.a("status", this.status.getValue()), TuplesKt.a("sourceType", this.sourceType.getValue()));
      Integer vendor = this.vendorId;
      if (vendor != null) {
         // Unboxed with intValue before being stored. The optional keys are added after the nine
         // fixed ones.
         map.put("vendorId", vendor.intValue());
      }

      Integer product = this.productId;
      if (product != null) {
         map.put("productId", product.intValue());
      }

      String serial = this.serialNumber;
      if (serial != null) {
         map.put("serialNumber", serial);
      }

      return map;
   }
}
