/*
 * Holds one storage device's description as an immutable value: eleven final fields set once by
 * the constructor, with value-based equals and hashCode over all of them. Changed versions come
 * from copy or copy$default, which build a new instance rather than altering this one. toMap
 * flattens the device into a string-keyed map. It adds a "type" entry derived from isRemovable and
 * leaves out identifiers that are null.
 */
package usbstorage;

import java.util.Map;

import com.ixribex.usb_storage_picker.DeviceStatus;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SourceDebugExtension({"SMAP\nUsbDeviceManager.kt\nKotlin\n*S Kotlin\n*F\n+ 1 UsbDeviceManager.kt\ncom/example/usb_storage_picker/StorageDevice\n+ 2 fake.kt\nkotlin/jvm/internal/FakeKt\n*L\n1#1,1344:1\n1#2:1345\n*E\n"})
public final class StorageDevice {
   @NotNull
   public final String id;
   @NotNull
   public final String name;
   @NotNull
   public final String rootPath;
   // This flag also decides the "type" entry in toMap, independently of sourceType.
   public final boolean isRemovable;
   @NotNull
   public final DeviceStatus status;
   @NotNull
   public final DeviceType sourceType;
   // Both sizes become 0 when left out through the mask constructor.
   public final long totalSize;
   public final long availableSize;
   // vendorId is nullable like productId and serialNumber, and a null here means the key is absent
   // from toMap, not mapped to null.
   @Nullable
   public final Integer vendorId;
   @Nullable
   public final Integer productId;
   @Nullable
   public final String serialNumber;

   // Only the five non-nullable reference parameters are null-checked; sizes and optional
   // identifiers are stored as given.
   public StorageDevice(@NotNull String id, @NotNull String name, @NotNull String rootPath, boolean isRemovable, @NotNull DeviceStatus status, @NotNull DeviceType sourceType, long totalSize, long availableSize, @Nullable Integer vendorId, @Nullable Integer productId, @Nullable String serialNumber) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(rootPath, "rootPath");
      Intrinsics.checkNotNullParameter(status, "status");
      Intrinsics.checkNotNullParameter(sourceType, "sourceType");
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

   // Default-argument constructor: masked sizes become 0, masked optional fields null.
   public StorageDevice(String id, String name, String rootPath, boolean isRemovable, DeviceStatus status, DeviceType sourceType, long totalSize, long availableSize, Integer vendorId, Integer productId, String serialNumber, int mask, DefaultConstructorMarker marker) {
      // For example, mask 320 (64 + 256) stores totalSize 0 and vendorId null while keeping the
      // other arguments. Bits 1 to 32 have no default here, so the first six arguments are always
      // used as passed.
      this(id, name, rootPath, isRemovable, status, sourceType, (mask & 64) != 0 ? 0L : totalSize, (mask & 128) != 0 ? 0L : availableSize, (mask & 256) != 0 ? null : vendorId, (mask & 512) != 0 ? null : productId, (mask & 1024) != 0 ? null : serialNumber);
   }

   // The componentN getters return the fields in constructor order for destructuring: component1
   // is id, component9 is vendorId and component11 is serialNumber.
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

   public final boolean component4() {
      return this.isRemovable;
   }

   @NotNull
   public final DeviceStatus component5() {
      return this.status;
   }

   @NotNull
   public final DeviceType component6() {
      return this.sourceType;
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

   // Runs the same null checks as the constructor and returns a new instance, leaving this one
   // unchanged.
   @NotNull
   public final StorageDevice copy(@NotNull String id, @NotNull String name, @NotNull String rootPath, boolean isRemovable, @NotNull DeviceStatus status, @NotNull DeviceType sourceType, long totalSize, long availableSize, @Nullable Integer vendorId, @Nullable Integer productId, @Nullable String serialNumber) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(rootPath, "rootPath");
      Intrinsics.checkNotNullParameter(status, "status");
      Intrinsics.checkNotNullParameter(sourceType, "sourceType");
      return new StorageDevice(id, name, rootPath, isRemovable, status, sourceType, totalSize, availableSize, vendorId, productId, serialNumber);
   }

   // Default-argument bridge: masked parameters take the current values of this device.
   public static StorageDevice copy$default(StorageDevice device, String id, String name, String rootPath, boolean isRemovable, DeviceStatus status, DeviceType sourceType, long totalSize, long availableSize, Integer vendorId, Integer productId, String serialNumber, int mask, Object marker) {
      // Bit 2^(k-1) stands for the k-th parameter. For example, mask 2031 (2047 minus 16) takes
      // every field from the device except status, giving a copy that differs only in status.
      if ((mask & 1) != 0) {
         id = device.id;
      }

      if ((mask & 2) != 0) {
         name = device.name;
      }

      if ((mask & 4) != 0) {
         rootPath = device.rootPath;
      }

      if ((mask & 8) != 0) {
         isRemovable = device.isRemovable;
      }

      if ((mask & 16) != 0) {
         status = device.status;
      }

      if ((mask & 32) != 0) {
         sourceType = device.sourceType;
      }

      if ((mask & 64) != 0) {
         totalSize = device.totalSize;
      }

      if ((mask & 128) != 0) {
         availableSize = device.availableSize;
      }

      if ((mask & 256) != 0) {
         vendorId = device.vendorId;
      }

      if ((mask & 512) != 0) {
         productId = device.productId;
      }

      if ((mask & 1024) != 0) {
         serialNumber = device.serialNumber;
      }

      return device.copy(id, name, rootPath, isRemovable, status, sourceType, totalSize, availableSize, vendorId, productId, serialNumber);
   }

   @Override
   @NotNull
   public String toString() {
      // Lists all eleven fields in declaration order, and null optional fields print as "null".
      return "StorageDevice(id=" + this.id + ", name=" + this.name + ", rootPath=" + this.rootPath + ", isRemovable=" + this.isRemovable + ", status=" + this.status + ", sourceType=" + this.sourceType + ", totalSize=" + this.totalSize + ", availableSize=" + this.availableSize + ", vendorId=" + this.vendorId + ", productId=" + this.productId + ", serialNumber=" + this.serialNumber + ")";
   }

   @Override
   public int hashCode() {
      // Folds the fields in declaration order with multiplier 31, and a null optional field adds
      // 0. It covers exactly the fields equals compares, so equal devices hash equal.
      int result = this.id.hashCode();
      result = result * 31 + this.name.hashCode();
      result = result * 31 + this.rootPath.hashCode();
      result = result * 31 + Boolean.hashCode(this.isRemovable);
      result = result * 31 + this.status.hashCode();
      result = result * 31 + this.sourceType.hashCode();
      result = result * 31 + Long.hashCode(this.totalSize);
      result = result * 31 + Long.hashCode(this.availableSize);
      result = result * 31 + (this.vendorId == null ? 0 : this.vendorId.hashCode());
      result = result * 31 + (this.productId == null ? 0 : this.productId.hashCode());
      result = result * 31 + (this.serialNumber == null ? 0 : this.serialNumber.hashCode());
      return result;
   }

   // Compares fields in declaration order and stops at the first difference. status and sourceType
   // are compared by reference, and the rest with null-safe equality.
   @Override
   public boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof StorageDevice)) {
         return false;
      } else {
         StorageDevice device = (StorageDevice)other;
         if (!Intrinsics.areEqual(this.id, device.id)) {
            return false;
         } else if (!Intrinsics.areEqual(this.name, device.name)) {
            return false;
         } else if (!Intrinsics.areEqual(this.rootPath, device.rootPath)) {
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
         } else if (!Intrinsics.areEqual(this.vendorId, device.vendorId)) {
            return false;
         } else if (!Intrinsics.areEqual(this.productId, device.productId)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.serialNumber, device.serialNumber);
         }
      }
   }

   @NotNull
   public final String getId() {
      return this.id;
   }

   @Nullable
   public final Integer getProductId() {
      return this.productId;
   }

   @Nullable
   public final String getSerialNumber() {
      return this.serialNumber;
   }

   @Nullable
   public final Integer getVendorId() {
      return this.vendorId;
   }

   @NotNull
   public final String getName() {
      return this.name;
   }

   @NotNull
   public final String getRootPath() {
      return this.rootPath;
   }

   public final boolean isRemovable() {
      return this.isRemovable;
   }

   @NotNull
   public final DeviceStatus getStatus() {
      return this.status;
   }

   @NotNull
   public final DeviceType getSourceType() {
      return this.sourceType;
   }

   public final long getTotalSize() {
      return this.totalSize;
   }

   public final long getAvailableSize() {
      return this.availableSize;
   }

   // Optional identifiers are only added when present.
   @NotNull
   public final Map<String, Object> toMap() {
      // mutableMapOf keeps insertion order, so keys come out in the order listed. "type" is "usb"
      // whenever isRemovable is true, whatever sourceType holds, and status and sourceType appear
      // as their getValue() results.
      Map<String, Object> map = MapsKt.mutableMapOf(new Pair[]{TuplesKt.to("id", this.id), TuplesKt.to("name", this.name), TuplesKt.to("rootPath", this.rootPath), TuplesKt.to("type", this.isRemovable ? "usb" : "internal"), TuplesKt.to("isRemovable", this.isRemovable), TuplesKt.to("totalSize", this.totalSize), TuplesKt.to("availableSize", this.availableSize), TuplesKt.to("status", this.status.getValue()), TuplesKt.to("sourceType", this.sourceType.getValue())});
      Integer vendorId = this.vendorId;
      if (vendorId != null) {
         // The optional identifiers are added after the fixed keys, so when present they follow
         // them in iteration order.
         map.put("vendorId", vendorId.intValue());
      }

      Integer productId = this.productId;
      if (productId != null) {
         map.put("productId", productId.intValue());
      }

      String serialNumber = this.serialNumber;
      if (serialNumber != null) {
         map.put("serialNumber", serialNumber);
      }

      return map;
   }
}
